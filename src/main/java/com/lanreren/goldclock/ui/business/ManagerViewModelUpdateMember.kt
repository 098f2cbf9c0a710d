package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.service.BusinessService

internal suspend fun ManagerViewModel.updateMember(
    member: BusinessMember,
    roles: List<String>,
    maxWeeklyHours: Double,
    canWorkDoubles: Boolean,
    level: StaffLevel,
) {
    // Unlike the shift helpers, this does not refresh state afterwards; callers must reload
    // members themselves.
    BusinessService.updateMember(member, business, roles, maxWeeklyHours, canWorkDoubles, level)
}
