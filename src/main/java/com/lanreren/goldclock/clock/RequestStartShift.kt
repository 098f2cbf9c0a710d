/*
 * Runs the pre-start check, then either shows its geofence prompt or starts the shift.
 */
package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.service.BusinessClockHooks

internal suspend fun EarningsViewModel.requestStartShift(plannedShiftID: String?, profileBusinessID: String?) {
    val prompt = BusinessClockHooks.checkBeforeStart(plannedShiftID, profileBusinessID)
    // Ends the location-check state whatever the check returned, before either branch.
    _state.value = _state.value.copy(isCheckingLocation = false)
    if (prompt != null) {
        _state.value = _state.value.copy(geofencePrompt = prompt)
    } else {
        startShift(plannedShiftID)
    }
}
