package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.service.BusinessService

/**
 * Approval goes straight to the service; this model's state is not reloaded afterwards, unlike the
 * session and shift-request edits.
 */
internal suspend fun ManagerViewModel.approveJoin(
    join: JoinRequest,
    roles: List<String>,
    maxWeeklyHours: Double,
    canWorkDoubles: Boolean,
    level: StaffLevel
) {
    BusinessService.approve(join, business, roles, maxWeeklyHours, canWorkDoubles, level)
}
