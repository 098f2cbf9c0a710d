/*
 * Passes a decline or an accept of a shift request to the view model's respond, as false or true.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

/**
 * Sends a negative response to the request.
 */
internal suspend fun respondToRequest(
    vm: EmployeeViewModel,
    request: ShiftRequest,
) {
    vm.respond(request, false)
}

internal suspend fun acceptRequest(model: EmployeeViewModel, request: ShiftRequest) {
    model.respond(request, true)
}
