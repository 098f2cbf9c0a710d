package com.lanreren.goldclock.business.model

import java.time.Instant

/**
 * Shift-vs-schedule conflict checker with no platform dependencies.
 *
 * Rules:
 *  1. Overlapping intervals → [ScheduleConflict.Overlap].
 *  2. Same calendar day as another shift → [ScheduleConflict.SameDay]; with
 *     `allowDoubles` one other same-day shift is tolerated.
 *  3. Weekly hours over the configured max (per business week, planned hours only)
 *     → [ScheduleConflict.ExceedsWeeklyHours].
 *  4. Gap/rest between adjacent shifts under the minimum → [ScheduleConflict.RestTooShort].
 *  5. A candidate inside a member's unavailable period → [ScheduleConflict.Unavailable].
 */
object ConflictChecker {

    /**
     * Half-open test: a shift ending exactly when another starts does not overlap, so back-to-back
     * shifts pass rule 1 and are judged by rest instead.
     */
    fun overlaps(a: Shift, b: Shift): Boolean =
        a.startTime.isBefore(b.endTime) && b.startTime.isBefore(a.endTime)

    /** Total planned hours assigned to [userID] in the business week containing [weekContaining], ignoring cancelled shifts. */
    fun weeklyHours(
        userID: String,
        shifts: List<Shift>,
        weekContaining: Instant,
        calendar: BusinessCalendar
    ): Double {
        val interval = calendar.weekInterval(weekContaining)
        return shifts
            .filter { it.isAssigned(userID) && it.status != ShiftStatus.CANCELLED && interval.contains(it.startTime) }
            .sumOf { it.plannedHours }
    }

    /**
     * @param candidate       the (proposed or claim-intent) shift
     * @param userID          the employee
     * @param existing        all known shifts (the checker filters them)
     * @param availability    the employee's hours-off for the candidate's period, or null
     * @param allowDoubles    when true, one other shift on the same day is permitted
     */
    fun check(
        candidate: Shift,
        userID: String,
        existing: List<Shift>,
        calendar: BusinessCalendar,
        maxWeeklyHours: Double,
        minRestHours: Double,
        availability: Availability? = null,
        allowDoubles: Boolean = false,
        isEnglish: Boolean = false
    ): List<ScheduleConflict> {
        val out = mutableListOf<ScheduleConflict>()
        // Dropping the candidate's own id lets an edited shift be rechecked without conflicting
        // with its stored copy.
        val mine = existing.filter {
            it.id != candidate.id && it.isAssigned(userID) && it.status != ShiftStatus.CANCELLED
        }

        // 1. Overlap
        for (s in mine) {
            if (overlaps(candidate, s)) {
                out += ScheduleConflict.Overlap(s.id, label(s, calendar, isEnglish))
            }
        }

        // 2. Same calendar day
        val sameDay = mine.filter { it.dayKey == candidate.dayKey && !overlaps(candidate, it) }
            .sortedBy { it.startTime }
        // The count excludes the candidate, so with doubles one existing shift is allowed and a
        // second triggers the conflict.
        val maxSameDay = if (allowDoubles) 2 else 1
        if (sameDay.size >= maxSameDay) {
            val existingLabels = sameDay
                .joinToString(", ") { shortLabel(it, calendar, isEnglish) }
            out += ScheduleConflict.SameDay(sameDay.first().id, existingLabels, allowDoubles)
        }

        // 3. Weekly hours
        if (maxWeeklyHours > 0.0) {
            // Only shifts starting inside the candidate's business week count, so a shift crossing
            // the week boundary is charged to its starting week.
            val totalIfAdded = weeklyHours(userID, mine, candidate.startTime, calendar) + candidate.plannedHours
            // The 0.001 tolerance keeps floating-point sums such as 39.999999 + 0.000002 from
            // flagging a total that equals the max.
            if (totalIfAdded > maxWeeklyHours + 0.001) {
                out += ScheduleConflict.ExceedsWeeklyHours(totalIfAdded, maxWeeklyHours)
            }
        }

        // 4. Gap between adjacent shifts
        if (minRestHours > 0.0) {
            for (s in mine) {
                if (overlaps(candidate, s)) continue
                // With doubles allowed, same-day shifts may be back to back, so rest is only
                // enforced across days.
                if (allowDoubles && s.dayKey == candidate.dayKey) continue
                // An existing shift ending at or before the candidate's start lies before it;
                // otherwise it lies after, e.g. ends 14:00, candidate 22:00 gives 8h.
                val gapMillis = if (!s.endTime.isAfter(candidate.startTime)) {
                    candidate.startTime.toEpochMilli() - s.endTime.toEpochMilli()
                } else {
                    s.startTime.toEpochMilli() - candidate.endTime.toEpochMilli()
                }
                val gapHours = gapMillis / 3_600_000.0
                if (gapHours < minRestHours - 0.001) {
                    out += ScheduleConflict.RestTooShort(gapHours, minRestHours, s.id)
                }
            }
        }

        // 5. Hours off
        if (availability != null && availability.isUnavailable(candidate)) {
            // A whole-day block is labelled by the day; otherwise the candidate's own time range
            // is shown.
            val sameDayBlock = availability.unavailableDayKeys.contains(candidate.dayKey)
            val blockLabel = if (sameDayBlock)
                calendar.dayLabel(candidate.dayKey, isEnglish)
            else
                calendar.timeRangeString(candidate.startTime, candidate.endTime)
            out += ScheduleConflict.Unavailable(blockLabel)
        }

        return out
    }

    fun label(shift: Shift, calendar: BusinessCalendar, isEnglish: Boolean): String =
        "${calendar.dayLabel(shift.dayKey, isEnglish)} ${calendar.timeRangeString(shift.startTime, shift.endTime)}"

    fun shortLabel(shift: Shift, calendar: BusinessCalendar, isEnglish: Boolean): String =
        "${shift.title(calendar, isEnglish)} ${calendar.timeRangeString(shift.startTime, shift.endTime)}"
}
