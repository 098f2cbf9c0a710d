package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService
import java.time.Instant

/**
 * A null shift is passed through to setReinforcement as is.
 */
private suspend fun ManagerViewModel.setReinforcementStep(
    userID: String,
    date: Instant,
    shift: Shift?
) {
    ScheduleService.setReinforcement(userID, date, shift, business)
    // Runs after the service call, so cachedShifts reflects the change.
    set { it.copy(shifts = cachedShifts()) }
}
