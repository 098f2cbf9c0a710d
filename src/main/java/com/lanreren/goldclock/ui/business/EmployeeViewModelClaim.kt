package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService

suspend fun EmployeeViewModel.claim(shift: Shift, role: String) {
        // Refresh runs only after the claim returns; a thrown claim skips it.
        ScheduleService.claim(shift, role, business, s.membership)
        refreshMyShifts()
    }
