/*
 * Draws role chips inside a FlowRow in two forms. The class form marks roles found in the hub
 * state's newRoles and sends each click to toggleRole with the hub. The function form draws one
 * RoleChip per given role, stores the clicked role in selectedRole and labels it with the shift's
 * assigned and required counts.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.lanreren.goldclock.business.model.Shift

/// Role chips laid out in a `FlowRow`: the pool roles first, then any selected roles outside the pool.
internal class RoleChipsContent(
    private val pool: List<String>,
    private val hub: BusinessHubViewModel,
    private val hubState: State<HubState>,
) {
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        pool.forEach { role ->
            val sel = role in hubState.value.newRoles
            SelectableChip(role, sel) { toggleRole(hub, role) }
        }
        // Show selected roles that are not in the pool.
        hubState.value.newRoles.filter { it !in pool }.forEach { role ->
            SelectableChip(role, true) { toggleRole(hub, role) }
        }
    }
}

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.RoleChipsContent(
    roles: List<String>,
    selectedRole: MutableState<String?>,
    vm: EmployeeViewModel,
    role: String?,
    shift: Shift
) {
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
