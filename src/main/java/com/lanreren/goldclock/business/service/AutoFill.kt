package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ShiftStatus
import java.time.Instant

/**
 * Background auto-fill pass for one business's active plan. Fills every due week
 * like Apply, then marks the latest due week filled.
 *
 * Returns null when the business is inactive, its plan doesn't auto-fill or no
 * week is due; else an Outcome with the created count per week.
 */
internal suspend fun autoFillLocked(business: Business, isEnglish: Boolean): BusinessSetupService.Outcome? {
    // Check the cached copy first so nothing is fetched when no week is due.
    val snapshot = BusinessCache.snapshot(business.id)
    val cachedBusiness = snapshot?.business ?: business
    if (!cachedBusiness.isActive) return null
    val cachedPlan = cachedBusiness.shiftPlan
    if (cachedPlan == null || !cachedPlan.isAutoFill) return null
    if (BusinessSetupService.dueWeeks(cachedPlan, cachedBusiness.calendar).isEmpty()) return null

    // Fresh data for the actual writes (don't trust a stale cache for workers).
    var freshBusiness = BusinessService.fetchBusiness(business.id)
    // The cache is refreshed even when the checks below then return null.
    BusinessCache.update(freshBusiness)
    var plan = freshBusiness.shiftPlan ?: return null
    if (!freshBusiness.isActive || !plan.isAutoFill) return null
    val calendar = freshBusiness.calendar
    val dueWeeks = BusinessSetupService.dueWeeks(plan, calendar)
    val latest = dueWeeks.lastOrNull() ?: return null

    // The week a pass is filling is stored until the pass completes, so a week
    // left by an interrupted pass is filled again on the next one.
    val pendingKey = "gc.autofill.pending." + freshBusiness.id
    // Read once before the loop, so only a week left pending by an earlier pass bypasses the
    // orphan check.
    val pendingWeek = GC.prefs.getString(pendingKey, null)

    val manually = (plan.earlyWeeks ?: emptyList()).toSet()
    // Keeps the order of the due weeks; weeks skipped below get no entry.
    val perWeek = LinkedHashMap<Instant, Int>()
    var total = 0
    var skipped = 0
    for (week in dueWeeks) {
        val weekKey = calendar.weekKey(week)
        val shifts = ScheduleService.loadWeek(freshBusiness, week).second
        val slots = plan.slots(calendar.weekStart(-1, week), calendar, Instant.MIN)
            .filter { calendar.weekStart(it.start) == week }
        val validStarts = slots.map { it.start }.toSet()
        // Shifts the current plan would no longer generate.
        val hasOrphans = shifts.any { it.status != ShiftStatus.CANCELLED && it.startTime !in validStarts }
        // A week holding such shifts is only filled when it was pending or filled early.
        if (hasOrphans && weekKey != pendingWeek && weekKey !in manually) continue
        GC.prefs.edit().putString(pendingKey, weekKey).apply()
        val result = BusinessSetupService.fill(
            plan, freshBusiness, week, isEnglish,
            plan.supersedes ?: emptyList(), skipPublished = true,
        )
        total += result.created
        perWeek[week] = result.created
        // Counts weeks, not shifts.
        if (result.skippedPublished) skipped++
    }

    // Marks the latest due week even when some or all weeks were skipped above.
    BusinessService.markFilled(calendar.weekKey(latest), freshBusiness)
    // Cleared only after markFilled returns; if it throws, the last filled week stays pending.
    GC.prefs.edit().remove(pendingKey).apply()
    return BusinessSetupService.Outcome(shifts = total, byWeek = perWeek, publishedWeeksSkipped = skipped)
}
