/*
 * Renders one role chip per role assigned to the member, placed inside the caller's flow row.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.business.model.BusinessMember

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.SwapRoleChipsContent(
    member: BusinessMember,
    vm: EmployeeViewModel
) {
    // Each chip gets its role name plus the business's full role list; an empty assignedRoles
    // renders nothing.
    member.assignedRoles.forEach { s -> RoleChip(name = s, roles = vm.business.roles) }
}
