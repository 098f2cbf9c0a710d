package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.PlanReinforcement
import com.lanreren.goldclock.business.model.PlanSlot
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.SaturdayNight
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.ShiftTemplate
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Turns a shift setup plan into schedule templates and draft shifts. A
 * planned shift is not created again when a live shift covering its middle
 * already carries one of its labels, so re-applying never produces
 * duplicates.
 *
 * Single-writer: every write path (apply, fillWeek, autoFill) runs under a
 * **per-business** [Mutex], so exactly one writer recomputes a business's
 * weeks at a time.
 */
object BusinessSetupService {

    data class Outcome(
        val templates: Int = 0,
        val shifts: Int = 0,
        /** Drafts that were removed. */
        val removed: Int = 0,
        /** Counts per week. */
        val byWeek: Map<Instant, Int> = emptyMap(),
        /** Published weeks that were left untouched. */
        val publishedWeeksSkipped: Int = 0,
        /** Drafts created in weeks that are already published. */
        val draftsInPublishedWeeks: Int = 0
    ) {
        /**
         * The week to open after applying: the first of [weeks] with a
         * positive count in [byWeek], otherwise the first of [weeks].
         */
        fun weekToShow(weeks: List<Instant>): Instant? =
            weeks.firstOrNull { (byWeek[it] ?: 0) > 0 } ?: weeks.firstOrNull()
    }

    private val locks = mutableMapOf<String, Mutex>()

    /** Runs [work] under the business's single-writer lock (see the class doc). */
    private suspend fun <T> serialized(businessID: String, work: suspend () -> T): T {
        // One Mutex per business ID, created on first use and kept. Mutex is not reentrant, so
        // locked work must not call apply, fillWeek or autoFill again.
        val lock = synchronized(locks) { locks.getOrPut(businessID) { Mutex() } }
        lock.withLock { return work() }
    }

    /**
     * Applies [given] to the weeks in [weekStarts] as one serialized write
     * for the business.
     */
    suspend fun apply(
        given: ShiftSetupPlan,
        business: Business,
        weekStarts: List<Instant>,
        isEnglish: Boolean,
        previous: List<ShiftSetupPlan> = emptyList(),
        skipPublished: Boolean = true,
        onlyDayKey: String? = null
    ): Outcome = serialized(business.id) {
        applyLocked(given, business, weekStarts, isEnglish, previous, skipPublished, onlyDayKey)
    }

    /**
     * Runs the plan's automatic filling under the business's lock. Returns
     * null when the business is inactive, has no plan, or the plan does not
     * fill automatically.
     */
    suspend fun autoFill(business: Business, isEnglish: Boolean): Outcome? {
        val plan = business.shiftPlan
        // A null plan fails the `!= true` check as well.
        if (!business.isActive || plan?.isAutoFill != true) return null
        return serialized(business.id) { autoFillLocked(business, isEnglish) }
    }

    /**
     * The weeks automatic filling should maintain: this week and the next,
     * minus those whose week key is not after the plan's `filledThrough`.
     */
    internal fun dueWeeks(
        plan: ShiftSetupPlan,
        cal: BusinessCalendar
    ): List<Instant> {
        // A null filledThrough keeps both weeks; otherwise a week whose key is at or before it is
        // dropped.
        val current = cal.weekStart(Instant.now())
        return listOf(current, cal.weekStart(1, current))
            .filterNot { week ->
                plan.filledThrough?.let { cal.weekKey(week) <= it } == true
            }
    }

    /**
     * Fills ONE week. Returns `0 to 0` without taking the lock when there is
     * no plan or the plan yields no shifts for that week.
     */
    suspend fun fillWeek(
        business: Business,
        weekStart: Instant,
        isEnglish: Boolean
    ): Pair<Int, Int> {
        val plan = business.shiftPlan ?: return 0 to 0
        val size = specs(plan, business, weekStart, isEnglish, Instant.now()).size
        // Computing specs before locking skips the lock entirely when the week has nothing to
        // fill.
        if (size <= 0) return 0 to 0
        return serialized(business.id) { fillWeekLocked(plan, business, weekStart, isEnglish, size) }
    }

    /**
     * Whether ANY line produces a shift from [weekStart] on, counting only
     * slots after now. It uses the same [PlanSlot]s that filling uses.
     */
    fun hasShiftsAhead(
        plan: ShiftSetupPlan,
        business: Business,
        weekStart: Instant
    ): Boolean = plan.slots(weekStart, business.calendar, Instant.now()).isNotEmpty()

    /** The current sheet first, then every sheet it superseded. */
    fun history(plan: ShiftSetupPlan?): List<ShiftSetupPlan> =
        plan?.let { listOf(it) + (it.supersedes ?: emptyList()) }.orEmpty()

    /**
     * The history the NEW sheet inherits: the [previous] sheets without their
     * own history, minus those producing the same shifts as [replacedBy] or
     * as a sheet already kept, capped to three. Only
     * [ShiftSetupPlan.producesSameShifts] is compared.
     * Null when nothing survives.
     */
    internal fun history(
        previous: List<ShiftSetupPlan>,
        replacedBy: ShiftSetupPlan
    ): List<ShiftSetupPlan>? {
        val kept = mutableListOf<ShiftSetupPlan>()
        for (candidate in previous) {
            // Work on a copy without its own history, leaving the caller's plan unchanged.
            val candidateBare = candidate.copy(); candidateBare.supersedes = null
            if (candidateBare.producesSameShifts(replacedBy)) continue
            // The first of several equivalent sheets in [previous] order is the one kept.
            if (kept.any { it.producesSameShifts(candidateBare) }) continue
            kept += candidateBare
        }
        if (kept.isEmpty()) return null
        // The cap is applied after de-duplication, so up to three distinct sheets survive.
        return kept.take(3)
    }

    /**
     * Creates or updates the schedule templates for the plan's lines (only
     * lines with requirements). Record IDs are reused per ORDER POSITION; a
     * new position may take over an unused template with the same name and
     * hours. Unchanged templates are left untouched, and previous templates
     * no longer in use are deleted.
     * Returns the template IDs and the number of template records written.
     */
    internal suspend fun syncTemplates(
        plan: ShiftSetupPlan,
        business: Business,
        previousIDs: List<String>,
        isEnglish: Boolean
    ): Pair<List<String>, Int> {
        val cached = ScheduleService.cachedTemplates(business)
        val loaded = ScheduleService.loadTemplates(business)
        val fetched = ScheduleService.fetchTemplates(previousIDs, business)
        ScheduleService.remember(fetched, business)
        // For the same ID, a fetched template replaces a loaded one, which replaces a cached one.
        val known = (cached + loaded + fetched).associateBy { it.id }
        // Sorting makes the choice among several matching templates deterministic.
        val candidates = known.values.sortedWith(
            compareBy<ShiftTemplate> { it.sortOrder }.thenBy { it.name }.thenBy { it.id }
        )
        val names = plan.names(isEnglish)
        val ids = mutableListOf<String>(); var written = 0
        for (i in 0 until plan.shiftCount) {
            val (seg0, seg1) = plan.referenceSegment(i)
            // Segment minutes may run past midnight. Taking them modulo 1440 stores a minute of
            // day, so 1500 becomes 60 (01:00).
            val start = seg0 % 1440; val end = seg1 % 1440
            val required = plan.requirements(i, business.roles)
            // Lines without requirements get no template ID, so ids can be shorter than
            // shiftCount.
            if (required.isEmpty()) continue
            var template = ShiftTemplate.new(business, names[i], start, end, 0, required, sortOrder = i)

            if (i < previousIDs.size) {
                // Position i keeps the record of previousIDs[i], so saving overwrites that record
                // rather than adding one. Break and note come from the existing template.
                template = template.copy(recordName = previousIDs[i])
                val existing = known[previousIDs[i]]
                if (existing != null) {
                    template = template.copy(breakMinutes = existing.breakMinutes, note = existing.note)
                    // An unchanged template is not written again and counts nothing in written.
                    if (existing.name == template.name &&
                        existing.startMinuteOfDay == start &&
                        existing.endMinuteOfDay == end &&
                        existing.requirements == required) {
                        ids += existing.id
                        continue
                    }
                }
            } else {
                // IDs already taken and IDs owned by earlier positions are excluded, so one
                // template never serves two positions.
                val matched = candidates.firstOrNull { candidate -> candidate.name == names[i] &&
                    candidate.startMinuteOfDay == start && candidate.endMinuteOfDay == end &&
                    candidate.id !in ids && candidate.id !in previousIDs }
                if (matched != null) {
                    if (matched.requirements == required) {
                        ids += matched.id
                        continue
                    }
                    template = template.copy(
                        recordName = matched.recordName,
                        breakMinutes = matched.breakMinutes, note = matched.note
                    )
                }
            }
            ids += ScheduleService.saveTemplate(template, business).id
            written++
        }
        // Templates of the previous positions that are no longer used; failures are ignored.
        for (previousID in previousIDs) {
            if (previousID in ids) continue
            // A failed delete leaves the old template in place without affecting the result.
            try { ScheduleService.deleteTemplate(previousID, business) }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) { }
        }
        return ids to written
    }

    private fun label(plan: ShiftSetupPlan, slot: PlanSlot, isEnglish: Boolean): String =
        Shift.cleanLabel(
            if (slot.isHolidayNight) {
                if (isEnglish) "After the holiday" else "\u05de\u05d5\u05e6\u05d0\u05d9 \u05d7\u05d2"
            } else if (slot.isSaturdayNight) {
                SaturdayNight.title(isEnglish)
            } else {
                plan.names(isEnglish)[slot.index]
            }
        )

    /** A Saturday-night slot uses the Saturday-night requirements when that option is on. */
    private fun requirements(plan: ShiftSetupPlan, slot: PlanSlot, roles: List<String>): List<RoleRequirement> {
        if (slot.isSaturdayNight) {
            // With the Saturday-night option off or unset, the slot uses its line's requirements.
            plan.saturdayNight?.takeIf { it.isOn }?.let { return plan.saturdayNightRequirements(it, roles) }
        }
        return plan.requirements(slot.index, roles)
    }

    /** Break minutes per plan line, from the cached template of that line (null when not cached). */
    private fun breaks(plan: ShiftSetupPlan, business: Business): List<Int?> {
        val cached = ScheduleService.cachedTemplates(business)
        // A null break makes specs use 0 and lets targets match any break.
        return plan.templateIDs.map { id -> cached.firstOrNull { it.id == id }?.breakMinutes }
    }

    private fun targets(plan: ShiftSetupPlan, business: Business, weekStart: Instant, after: Instant): List<Target> {
        val breaks = breaks(plan, business)
        // Targets carry both language labels so drafts made under either language are recognised.
        return plan.slots(weekStart, business.calendar, after).map { slot ->
            Target(
                slot.start, slot.end,
                setOf(label(plan, slot, false), label(plan, slot, true)),
                requirements(plan, slot, business.roles),
                breaks.getOrNull(slot.index)
            )
        }
    }

    private fun specs(
        plan: ShiftSetupPlan,
        business: Business,
        weekStart: Instant,
        isEnglish: Boolean,
        after: Instant
    ): List<ShiftSpec> {
        val breaks = breaks(plan, business)
        return plan.slots(weekStart, business.calendar, after).mapNotNull { slot ->
            val required = requirements(plan, slot, business.roles)
            // Slots with no requirements yield no spec, although targets still include them.
            if (required.isEmpty()) return@mapNotNull null
            var reinforcementReqs = emptyList<RoleRequirement>()
            val reinforcement: PlanReinforcement? =
                if (slot.isSaturdayNight) null else plan.reinforcement(slot.index)
            var reinforceAt: Instant? = null
            if (reinforcement != null) {
                val calendar = business.calendar
                // The reinforcement is placed on the slot's business-local start day. For a
                // 22:00–06:00 slot with a reinforcement at 02:00, this first gives 02:00 the same
                // day, which is before the start.
                reinforceAt = calendar.date(calendar.dayKey(slot.start), reinforcement.from % 1440)
                // A reinforcement time not after the start belongs to the next day.
                if (reinforceAt != null && !reinforceAt.isAfter(slot.start)) {
                    reinforceAt = calendar.addingDays(1, reinforceAt)
                }
                // A reinforcement landing at or after the slot end is dropped, and reinforceAt is
                // reset to null.
                if (reinforceAt != null && reinforceAt.isBefore(slot.end)) {
                    // Roles follow the order of business.roles. Zero or absent headcounts are left
                    // out, and headcount entries for roles not in business.roles are ignored.
                    reinforcementReqs = business.roles.mapNotNull { role ->
                        val count = reinforcement.headcount[role] ?: 0
                        if (count > 0) RoleRequirement(role, count) else null
                    }
                } else {
                    reinforceAt = null
                }
            }
            ShiftSpec(
                slot.start, slot.end, label(plan, slot, isEnglish), required,
                breaks.getOrNull(slot.index) ?: 0, reinforceAt, reinforcementReqs
            )
        }
    }

    /**
     * Creates the missing drafts of [plan] in the week of [weekStart] and in
     * every week its shifts or the [previous] plans' shifts fall in. Future
     * empty drafts that only a [previous] plan would have made are deleted.
     * With [skipPublished], published weeks are left alone. When
     * [onlyDayKey] is set, only that business-local day is handled.
     */
    internal suspend fun fill(
        plan: ShiftSetupPlan,
        business: Business,
        weekStart: Instant,
        isEnglish: Boolean,
        previous: List<ShiftSetupPlan>,
        skipPublished: Boolean,
        onlyDayKey: String? = null
    ): FillResult {
        val calendar = business.calendar
        // onlyDayKey is compared with the business-local day of each start.
        fun onDay(instant: Instant) = onlyDayKey == null || calendar.dayKey(instant) == onlyDayKey

        val anchor = calendar.weekStart(weekStart)
        val now = Instant.now()
        val planSpecs = specs(plan, business, anchor, isEnglish, now).filter { onDay(it.start) }
        val planTargets = targets(plan, business, anchor, now).filter { onDay(it.start) }
        val previousTargets = previous.flatMap { targets(it, business, anchor, now) }.filter { onDay(it.start) }

        // The anchor week is always visited first. Weeks of any spec or previous target, such as a
        // night crossing into the next week, are added in order of first appearance.
        val weeks = mutableListOf(anchor)
        for (start in planSpecs.map { it.start } + previousTargets.map { it.start }) {
            val week = calendar.weekStart(start)
            if (week !in weeks) weeks += week
        }

        val removedIDs = LinkedHashSet<String>()
        var created = 0
        var removed = 0
        var draftsInPublished = 0
        var skippedPublished = false
        for (week in weeks) {
            val (schedule, shifts) = ScheduleService.loadWeek(business, week)
            if (skipPublished && schedule != null && schedule.isPublished) {
                // Only a published anchor week is reported as skipped; other published weeks are
                // passed over silently.
                if (week == anchor) skippedPublished = true
                continue
            }

            // Future, untouched drafts that a previous plan made and this plan no longer wants.
            if (previousTargets.isNotEmpty() && schedule != null) {
                for (shift in shifts) {
                    // Only future drafts with no assignments and no note can be removed; anything
                    // a person touched stays.
                    if (shift.status != ShiftStatus.DRAFT || shift.assignments.isNotEmpty() ||
                        !shift.startTime.isAfter(now) || shift.note.isNotEmpty()) continue
                    // A draft with a zero break, or a target whose template break is not cached,
                    // matches on any break. A user-set break on a shift with a known target break
                    // blocks the match.
                    val fromPrevious = previousTargets.any { target ->
                        target.start == shift.startTime && target.end == shift.endTime &&
                            shift.customLabel in target.labels && target.requirements == shift.requirements &&
                            (shift.breakMinutes == 0 || target.breakMinutes == null ||
                                target.breakMinutes == shift.breakMinutes)
                    }
                    // Breaks are not compared here, so a draft the plan still wants is kept
                    // whatever its break.
                    val stillWanted = planTargets.any { target ->
                        target.start == shift.startTime && target.end == shift.endTime &&
                            shift.customLabel in target.labels && target.requirements == shift.requirements
                    }
                    if (fromPrevious && !stillWanted) {
                        ScheduleService.deleteDraftShift(shift, business, schedule)
                        removedIDs += shift.id
                        removed++
                    }
                }
            }

            // Shifts just deleted no longer count as covering, so a plan spec at the same middle
            // can be recreated in their place.
            val live = shifts.filter { it.status != ShiftStatus.CANCELLED && it.id !in removedIDs }
            // A spec is missing unless a live shift covering its middle carries one of its labels.
            val missing = planSpecs.filter { spec ->
                if (calendar.weekStart(spec.start) != week) return@filter false
                // Integer division of the millisecond span, so 08:00 to 16:00 gives a middle of
                // 12:00. A live shift "covers" the spec when it starts at or before that instant
                // and ends after it.
                val middle = spec.start.plusMillis((spec.end.toEpochMilli() - spec.start.toEpochMilli()) / 2)
                val labels = planTargets.firstOrNull { it.start == spec.start && it.end == spec.end }?.labels
                    ?: setOf(spec.label)
                live.none { shift ->
                    !shift.startTime.isAfter(middle) && middle.isBefore(shift.endTime) &&
                        (if (shift.customLabel.isEmpty()) {
                            setOf(shift.title(calendar, false), shift.title(calendar, true))
                        } else {
                            setOf(shift.customLabel)
                        }).let { titles -> labels.any { it in titles } }
                }
            }
            // No schedule is created for a week with nothing missing.
            if (missing.isEmpty()) continue

            val target = ScheduleService.ensureSchedule(business, week)
            val made = ScheduleService.createShifts(business, target, missing)
            created += made.size
            // With skipPublished off, ensureSchedule can return a published schedule, and the
            // drafts created in it are counted.
            if (target.isPublished) draftsInPublished += made.size
        }
        return FillResult(created, removed, draftsInPublished, skippedPublished)
    }

    /** A shape a plan line produces, used to recognise the drafts it made. */
    private data class Target(val start: Instant, val end: Instant, val labels: Set<String>,
            val requirements: List<RoleRequirement>, val breakMinutes: Int?)

    internal data class FillResult(val created: Int = 0, val removed: Int = 0,
        val draftsInPublished: Int = 0, val skippedPublished: Boolean = false)

}
