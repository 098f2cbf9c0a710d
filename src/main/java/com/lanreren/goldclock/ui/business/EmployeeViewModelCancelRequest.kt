package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.service.RequestService

suspend fun EmployeeViewModel.cancelRequest(request: ShiftRequest) {
        // Cancels in this view model's business; own shifts are not refreshed here.
        RequestService.cancel(request, business)
    }
