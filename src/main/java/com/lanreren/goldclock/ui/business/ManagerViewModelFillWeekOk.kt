package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.service.BusinessSetupService
import kotlin.Pair
import kotlin.jvm.internal.Ref

/**
 * Writes the fillWeek pair into result, then refreshes shifts and this week's schedule from the
 * cache; schedule becomes null when no snapshot exists.
 */
private suspend fun ManagerViewModel.fillWeekOk(result: Ref.ObjectRef<Pair<Int, Int>>) {
    result.element = BusinessSetupService.fillWeek(business, s.weekStart, english = isEnglish())
    set {
        it.copy(
            shifts = cachedShifts(),
            schedule = cache.snapshot(businessID)?.schedule(weekKey),
        )
    }
}
