package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService

/**
 * Cancels the shift, then replaces shifts in state from the cache.
 */
internal suspend fun ManagerViewModel.cancelShiftEntry(shift: Shift) {
    ScheduleService.cancelShift(shift, business)
    set { it.copy(shifts = cachedShifts()) }
}
