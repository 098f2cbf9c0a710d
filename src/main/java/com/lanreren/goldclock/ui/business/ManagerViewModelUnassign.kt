package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService

/**
 * Removes the user from the shift, then reloads cached shifts into state.
 */
internal suspend fun ManagerViewModel.unassignAndRefresh(userID: String, shift: Shift) {
    ScheduleService.unassign(userID, shift, business)
    set { it.copy(shifts = cachedShifts()) }
}
