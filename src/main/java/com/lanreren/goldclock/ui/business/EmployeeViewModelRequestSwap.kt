package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.RequestService

/** Asks [target] to swap one of your shifts for one of theirs. */
    suspend fun EmployeeViewModel.requestSwap(shift: Shift, target: BusinessMember, targetShift: Shift) {
        // The caller's membership is passed alongside the target, so both sides of the swap are
        // identified.
        RequestService.createSwap(shift, business, s.membership, target, targetShift)
    }
