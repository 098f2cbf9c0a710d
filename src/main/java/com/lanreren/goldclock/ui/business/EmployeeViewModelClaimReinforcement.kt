package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService

/** Claims a reinforcement shift in the given role, then refreshes own shifts. */
    suspend fun EmployeeViewModel.claimReinforcement(shift: Shift, role: String) {
        // Unlike a plain claim, no membership is passed here; refresh follows only a completed
        // claim.
        ScheduleService.claimReinforcement(shift, role, business)
        refreshMyShifts()
    }
