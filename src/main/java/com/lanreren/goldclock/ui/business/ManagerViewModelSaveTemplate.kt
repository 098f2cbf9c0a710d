package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.service.ScheduleService

/**
 * Saves first, then reloads templates so state reflects the stored list, including the new one.
 */
private suspend fun ManagerViewModel.saveTemplateStep(template: ShiftTemplate) {
    ScheduleService.saveTemplate(template, business)
    val templates = ScheduleService.loadTemplates(business)
    set { it.copy(templates = templates) }
}
