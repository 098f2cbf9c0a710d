package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.lanreren.goldclock.business.model.Shift

/**
 * Renders one clickable chip per role; tapping a chip only writes that role into selectedRole, and
 * the highlighted chip is the one equal to role.
 */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.RoleChipsContent(
    roles: List<String>,
    selectedRole: MutableState<String?>,
    vm: EmployeeViewModel,
    role: String?,
    shift: Shift
) {
    // The suffix shows assigned over required for each role, for example 2/3 when two of three
    // slots are filled.
    roles.forEach { s ->
        Box(
            modifier = Modifier.clickable(onClick = remember(s) { { selectedRole.value = s } })
        ) {
            RoleChip(
                name = s,
                roles = vm.business.roles,
                selected = s == role,
                suffix = "${shift.assignedCount(s)}/${shift.requiredCount(s)}"
            )
        }
    }
}
