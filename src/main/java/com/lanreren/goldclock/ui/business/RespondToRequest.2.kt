package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

/**
 * Always answers the request with true; no other answer is sent from here.
 */
private suspend fun respondToRequest(model: EmployeeViewModel, request: ShiftRequest) {
    model.respond(request, true)
}
