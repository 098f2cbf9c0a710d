package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.service.BusinessService

/**
 * Delegates to BusinessService.forgetMember for this member within the current business.
 */
private suspend fun ManagerViewModel.forgetMemberStep(member: BusinessMember) {
    BusinessService.forgetMember(member, business)
}
