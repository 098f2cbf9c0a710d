package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.service.BusinessService

/**
 * Delegates removal of this member from the current business to BusinessService.
 */
private suspend fun ManagerViewModel.removeMemberStep(member: BusinessMember) {
    BusinessService.removeMember(member, business)
}
