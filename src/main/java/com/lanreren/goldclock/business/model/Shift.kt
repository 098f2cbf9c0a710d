package com.lanreren.goldclock.business.model

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/** One shift. The times live in the absolute `startTime`/`endTime` instants,
 * and people are slotted in by role from `requirements` (the roles to work + how
 * many of each). `assignments` tracks who's on it, and `lastChangeKind` /
 * `lastChangeTargetUserID` / `lastChangeActorName` record the latest in-app action. */
@Serializable
data class Shift(
    val recordName: String,
    val businessID: String,
    val scheduleID: String,
    val dayKey: String,
    @Serializable(with = IsoInstantSerializer::class) val startTime: Instant,
    @Serializable(with = IsoInstantSerializer::class) val endTime: Instant,
    /** Unpaid break, in minutes, that comes out of the paid hours. */
    val breakMinutes: Int,
    val note: String,
    val status: ShiftStatus,
    val requirements: List<RoleRequirement>,
    val assignments: List<Assignment>,
    val lastChangeKind: ShiftChangeKind,
    val lastChangeTargetUserID: String,
    val lastChangeActorName: String,
    @Serializable(with = IsoInstantSerializer::class) val lastChangeAt: Instant,
    /** Who made this shift. */
    val creatorUserRecordName: String? = null,
    /** Who last changed it. May be absent. */
    val lastModifiedUserRecordName: String? = null,
    /** When the shift was last changed. May be absent. */
    @Serializable(with = IsoInstantSerializer::class) val modificationDate: Instant? = null,
    /** Optional free-text name; when blank the daypart title is used. */
    val label: String? = null,
    /** Optional point inside the shift from which reinforcement is needed. */
    @Serializable(with = IsoInstantSerializer::class) val reinforcementFrom: Instant? = null,
    val reinforcementRequired: List<RoleRequirement>? = null,
) {
    /**
     * The record name acts as the identity, so copies that share a recordName refer to the same
     * shift.
     */
    val id: String get() = recordName

    val assignedUserIDs: List<String> get() = assignments.map { it.userID }

    val requiredRoles: List<String> get() = requirements.map { it.role }

    /** Total people the manager wants on this shift, summed across every role. */
    val totalRequired: Int get() = requirements.sumOf { maxOf(0, it.count) }

    /** Total people actually on it right now, across every role. */
    val totalAssigned: Int get() = assignments.size

    /** Total open slots across every role. */
    val totalOpenSlots: Int get() = requirements.sumOf { openSlots(it.role) }

    /** Total filled slots across every role (`totalRequired` − open). */
    val totalFilledSlots: Int get() = maxOf(0, totalRequired - totalOpenSlots)

    /** `true` once the shift's start time has passed. */
    val hasStarted: Boolean get() = !startTime.isAfter(Instant.now())

    /** Paid duration in seconds, break excluded. */
    val plannedDuration: Double get() = maxOf(0.0, (endTime.toEpochMilli() - startTime.toEpochMilli()) / 1000.0 - breakMinutes * 60.0)

    /**
     * Example: 09:00 to 17:00 with a 30-minute break gives 28800 - 1800 = 27000 seconds, which is
     * 7.5 hours.
     */
    val plannedHours: Double get() = plannedDuration / 3600

    /** Valid only strictly inside the parent interval. */
    val reinforcementStart: Instant? get() = reinforcementFrom.takeIf { it != null && it.isAfter(startTime) && it.isBefore(endTime) }

    /**
     * Empty unless reinforcementStart is valid, so a reinforcementFrom outside the interval turns
     * off every reinforcement need. Entries with a count of zero or less are dropped.
     */
    val reinforcementNeeds: List<RoleRequirement> get() = if (reinforcementStart == null) emptyList() else (reinforcementRequired ?: emptyList()).filter { it.count > 0 }

    /** Trimmed label, or "" when the shift has none. */
    val customLabel: String get() = cleanLabel((label ?: ""))

    /**
     * Checks only the regular requirements. Open reinforcement slots don't stop a shift from being
     * full, and a shift with no requirements is always full.
     */
    val isFull: Boolean get() = requirements.all { openSlots(it.role) == 0 }

    val isCancelled: Boolean get() = status == ShiftStatus.CANCELLED

    val isPublished: Boolean get() = status == ShiftStatus.PUBLISHED

    /**
     * A shift ending at this exact instant is not yet past, whereas hasStarted is already true at
     * the exact start.
     */
    val isPast: Boolean get() = endTime.isBefore(Instant.now())

    /** `true` when the shift runs past midnight into the next calendar day.
     * Compared in the device zone. */
    val isOvernight: Boolean get() =
        startTime.atZone(ZoneId.systemDefault()).toLocalDate() !=
            endTime.atZone(ZoneId.systemDefault()).toLocalDate()

    /** The number of people the shift needs in `role` (0 if the role isn't required). */
    fun requiredCount(role: String): Int = requirements.firstOrNull { it.role == role }?.count ?: 0

    /** The number of non-reinforcement assignments in `role`. */
    fun assignedCount(role: String): Int =
        assignments.count { (it.role == role) && !it.reinforcement }
    /**
     * Counts only assignments flagged as reinforcement, so they never use up a slot counted by
     * assignedCount, and the reverse also holds.
     */
    fun reinforcementTaken(role: String): Int =
        assignments.count { (it.role == role) && it.reinforcement }
    fun reinforcementOpen(role: String): Int {
        val target = reinforcementNeeds.firstOrNull { it.role == role }
        // Clamped at zero: three reinforcements taken against a need of two gives 0, not -1. A
        // role missing from reinforcementNeeds counts as a need of 0.
        return maxOf(0, (target?.count ?: 0) - reinforcementTaken(role))
    }
    /**
     * Same filter as openRoles, but it runs over reinforcementNeeds.
     */
    fun openReinforcementRoles(memberRoles: List<String>): List<String> =
        reinforcementNeeds.map { it.role }.filter { memberRoles.contains(it) && (reinforcementOpen(it) > 0) }

    /** The empty slots left in `role`. */
    fun openSlots(role: String): Int = maxOf(0, requiredCount(role) - assignedCount(role))

    /**
     * Counts a reinforcement assignment as well as a regular one.
     */
    fun isAssigned(userID: String): Boolean = assignments.any { it.userID == userID }
    /**
     * Returns the first matching assignment's role. A user listed more than once only has that
     * first entry seen here and in assignment().
     */
    fun role(of: String): String? = assignments.firstOrNull { it.userID == of }?.role
    fun assignment(of: String): Assignment? = assignments.firstOrNull { it.userID == of }
    /** The user's start: their assignment's `startsAt` when strictly inside
     * the shift, else the shift's own start. */
    fun start(forUser: String): Instant {
        // An assignment startsAt equal to the shift start or end, or outside them, is ignored and
        // the user falls back to the shift start.
        val start = assignment(forUser)?.startsAt?.takeIf { it.isAfter(startTime) && it.isBefore(endTime) }
        return start ?: startTime
    }
    /**
     * Non-null only when the user's start is later than the shift start, so it is null for
     * unassigned users and for users whose startsAt was rejected.
     */
    fun reinforcementStart(of: String): Instant? = start(of).takeIf { it.isAfter(startTime) }

    /**
     * Keeps requirement order and only the roles the member holds. Reinforcement slots are left
     * out; openReinforcementRoles lists those.
     */
    fun openRoles(memberRoles: List<String>): List<String> =
        requirements.map { it.role }.filter { memberRoles.contains(it) && openSlots(it) > 0 }

    /** This shift's daypart in the business calendar. */
    fun daypart(calendar: BusinessCalendar): ShiftDaypart = ShiftDaypart.of(calendar.minuteOfDay(startTime))

    /** The display name: the manager's label when set, else the daypart title. */
    fun title(calendar: BusinessCalendar, isEnglish: Boolean): String =
        customLabel.ifEmpty { daypart(calendar).title(isEnglish) }

    companion object {
        /** Longest accepted shift label. */
        const val maxLabelLength: Int = 20

        /** Trims and clamps to [maxLabelLength]. */
        fun cleanLabel(raw: String): String {
            // Trimming happens before the length check, so surrounding whitespace never uses up
            // any of the 20 characters.
            val trimmed = raw.trim()
            return if (trimmed.length > maxLabelLength) trimmed.substring(0, maxLabelLength) else trimmed
        }

        /**
         * New shifts are always DRAFT with no assignments. A null breakMinutes takes the business
         * default, and dayKey is derived from the start time in the business calendar.
         */
        fun new(
            business: Business,
            schedule: Schedule,
            startTime: Instant,
            endTime: Instant,
            breakMinutes: Int? = null,
            note: String = "",
            label: String = "",
            requirements: List<RoleRequirement>,
        ) = Shift(
            recordName = RecordNames.shift(),
            businessID = business.id,
            scheduleID = schedule.recordName,
            dayKey = business.calendar.dayKey(startTime),
            startTime = startTime,
            endTime = endTime,
            breakMinutes = breakMinutes ?: business.defaultBreakMinutes,
            note = note,
            status = ShiftStatus.DRAFT,
            requirements = requirements,
            assignments = emptyList(),
            lastChangeKind = ShiftChangeKind.CREATE,
            lastChangeTargetUserID = "",
            lastChangeActorName = "",
            lastChangeAt = Instant.now(),
            label = cleanLabel(label),
        )
    }
}
