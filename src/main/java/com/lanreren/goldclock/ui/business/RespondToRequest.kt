package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

/**
 * Sends a negative response to the request.
 */
internal suspend fun respondToRequest(
    vm: EmployeeViewModel,
    request: ShiftRequest,
) {
    // Passing false sends the negative response for the unchanged request.
    vm.respond(request, false)
}
