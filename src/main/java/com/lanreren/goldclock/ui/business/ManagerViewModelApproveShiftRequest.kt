package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.service.RequestService

/**
 * Approves the request for this business, then reloads the week.
 */
internal suspend fun ManagerViewModel.approveShiftRequest(request: ShiftRequest) {
    RequestService.approve(request, business)
    // Runs only after approval finishes, so the reloaded week reflects the approved request.
    loadWeek()
}
