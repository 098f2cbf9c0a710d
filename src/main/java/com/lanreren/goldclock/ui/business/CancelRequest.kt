/*
 * Suspending helper that passes a shift request's cancellation on to the view model's
 * cancelRequest.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

private suspend fun cancelRequest(model: EmployeeViewModel, request: ShiftRequest) {
    model.cancelRequest(request)
}
