package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import java.time.Instant

/** Fills one week without confirmation and, when it created shifts past the plan's
 *  filled-through week, marks it filled early. Returns created to planned. */
internal suspend fun fillWeekLocked(
    plan: ShiftSetupPlan, business: Business, weekStart: Instant,
    isEnglish: Boolean, planned: Int,
): Pair<Int, Int> {
    // Unlike the auto-fill pass, this fill also fills a published week.
    val result = BusinessSetupService.fill(
        plan, business, weekStart, isEnglish,
        plan.supersedes ?: emptyList(), skipPublished = false,
    )
    val weekKey = business.calendar.weekKey(weekStart)
    // Week keys are compared as strings, so their order must match week order; nothing is marked
    // when no shift was created.
    if (result.created > 0 && weekKey > plan.filledThrough.orEmpty()) {
        try { BusinessService.markFilledEarly(weekKey, business) } catch (_: Exception) {
            // best-effort: failing to mark the week doesn't fail the fill.
        }
    }
    return result.created to planned
}
