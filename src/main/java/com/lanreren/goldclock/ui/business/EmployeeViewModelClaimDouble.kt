package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService

suspend fun EmployeeViewModel.claimDouble(a: Shift, roleA: String, b: Shift, roleB: String) {
        // Both shifts go in one call, and own shifts refresh only afterwards.
        ScheduleService.claimDouble(a, roleA, b, roleB, business, s.membership)
        refreshMyShifts()
    }
