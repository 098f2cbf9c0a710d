package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/// Role chips laid out in a `FlowRow`: the pool roles first, then any selected roles outside the pool.
internal class RoleChipsContent(
    private val pool: List<String>,
    private val hub: BusinessHubViewModel,
    private val hubState: State<HubState>,
) {
    /**
     * Reads hubState.value, so any change to newRoles recomposes the whole chip set.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        // Pool chips keep pool order and show as selected only when the role is in newRoles; each
        // tap toggles that role.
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
