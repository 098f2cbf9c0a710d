/*
 * Binds one pending request to the view model; invoking it in a coroutine passes that request to
 * cancelRequest.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

/** Cancels the pending shift request. */
private class ShiftCancelPendingRequest(
    private val vm: EmployeeViewModel,
    private val pending: ShiftRequest,
) {
    suspend operator fun invoke() {
        vm.cancelRequest(pending)
    }
}
