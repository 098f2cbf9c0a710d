package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService

/**
 * Assigns the shift, then shows the cached shifts.
 */
internal suspend fun ManagerViewModel.assignShift(
    userID: String,
    role: String,
    shift: Shift
) {
    ScheduleService.assign(userID, role, shift, business)
    // Only shifts are replaced from cache; every other state field stays as it was.
    set { it.copy(shifts = cachedShifts()) }
}
