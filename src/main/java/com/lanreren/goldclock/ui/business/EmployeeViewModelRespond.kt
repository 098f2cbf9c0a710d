package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.service.RequestService

suspend fun EmployeeViewModel.respond(request: ShiftRequest, accept: Boolean) {
        // Answers as the current membership, in this view model's business, without refreshing
        // shifts.
        RequestService.targetRespond(request, accept, business, s.membership)
    }
