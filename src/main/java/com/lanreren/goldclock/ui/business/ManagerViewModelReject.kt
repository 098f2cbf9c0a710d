package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.service.BusinessService

/**
 * Passes the join request and current business to BusinessService.reject.
 */
private suspend fun ManagerViewModel.rejectJoinRequest(request: JoinRequest) {
    BusinessService.reject(request, business)
}
