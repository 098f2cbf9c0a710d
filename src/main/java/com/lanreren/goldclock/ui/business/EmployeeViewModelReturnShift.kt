package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.RequestService

/** Creates a drop request for one of your own shifts. */
    suspend fun EmployeeViewModel.returnShift(shift: Shift) {
        // Creates the request only; own shifts stay listed, since nothing is refreshed here.
        RequestService.createDrop(shift, business, s.membership)
    }
