/*
 * Binds one shift request so that invoking the action approves it through the manager view model.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

class ApproveRequestAction(
    private val model: ManagerViewModel,
    private val request: ShiftRequest
) {
    suspend operator fun invoke() {
        model.approveRequest(request)
    }
}
