/*
 * Applies a shift setup plan to a business by syncing its templates, merging saved progress into a
 * copy of the plan, saving it, then filling each requested week. Created and removed counts,
 * skipped published weeks and drafts found in published weeks are summed into one Outcome. Each
 * fill works from the first save's result, and a second save happens only when filledThrough moves
 * forward.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import java.time.Instant

internal suspend fun BusinessSetupService.applyLocked(
    plan: ShiftSetupPlan, business: Business, weekStarts: List<Instant>, isEnglish: Boolean,
    previous: List<ShiftSetupPlan>, skipPublished: Boolean = false, onlyDayKey: String? = null,
): BusinessSetupService.Outcome {
    val resolved = plan.copy()
    // Only the first entry of previous supplies the old template IDs.
    val oldIds = previous.firstOrNull()?.templateIDs.orEmpty()
    val (ids, tc) = syncTemplates(resolved, business, oldIds, isEnglish)
    resolved.templateIDs = ids
    var outcome = BusinessSetupService.Outcome(templates = tc)
    resolved.supersedes = history(previous, resolved)

    // Fold the already-saved plan's progress (from `previous` and from the cached business) back in,
    // so an incremental apply doesn't erase it.
    val cached = BusinessCache.snapshot(business.id)?.business?.shiftPlan
    resolved.filledThrough = listOfNotNull(
        previous.firstOrNull()?.filledThrough, cached?.filledThrough,
    ).maxOrNull()
    // Early-week keys from both sources are merged without duplicates, and only those sorting
    // after filledThrough are kept. An empty result becomes null.
    resolved.earlyWeeks = (previous.firstOrNull()?.earlyWeeks.orEmpty() + cached?.earlyWeeks.orEmpty())
        .toSet().filter { it > (resolved.filledThrough ?: "") }.takeIf { it.isNotEmpty() }?.sorted()

    val saved = BusinessService.saveShiftPlan(resolved, business)
    val createdByWeek = mutableMapOf<Instant, Int>()
    for (weekStart in weekStarts) {
        val part = fill(resolved, saved, weekStart, isEnglish, previous,
            skipPublished = skipPublished, onlyDayKey = onlyDayKey)
        outcome = outcome.copy(
            shifts = outcome.shifts + part.created, removed = outcome.removed + part.removed,
            publishedWeeksSkipped = outcome.publishedWeeksSkipped + (if (part.skippedPublished) 1 else 0),
            draftsInPublishedWeeks = outcome.draftsInPublishedWeeks + part.draftsInPublished,
        )
        // If a week start appears twice, the totals count both fills but the later one replaces
        // the entry here.
        createdByWeek[weekStart] = part.created
    }
    outcome = outcome.copy(byWeek = createdByWeek)
    // Advance filledThrough to the latest applied week that isn't recorded as an early week,
    // dropping early weeks that it now covers.
    val calendar = business.calendar
    val early = resolved.earlyWeeks.orEmpty().toSet()
    val weekKeys = weekStarts.map { calendar.weekKey(it) }
    // Week keys are compared as strings, so "latest" follows their sort order.
    val latest = weekKeys.filter { it !in early }.maxOrNull()
    if (latest != null && latest > (resolved.filledThrough ?: "")) {
        resolved.filledThrough = latest
        // Early weeks at or before the new filledThrough are now covered and are dropped.
        resolved.earlyWeeks = resolved.earlyWeeks?.filter { it > latest }?.takeIf { it.isNotEmpty() }
        BusinessService.saveShiftPlan(resolved, saved)
    }
    return outcome
}
