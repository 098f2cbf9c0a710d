package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.service.ScheduleService

/**
 * Deletes through the service; model state is not refreshed here.
 */
internal suspend fun ManagerViewModel.deleteTemplate(template: ShiftTemplate) {
    ScheduleService.deleteTemplate(template, business)
}
