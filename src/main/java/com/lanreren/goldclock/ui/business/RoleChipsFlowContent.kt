/*
 * Lays out one clickable chip per role in open for a single shift inside a FlowRow. Tapping a chip
 * records that role under shift.id in the shared roleFor map. A chip is drawn selected when
 * currentRole, read from the same map and pickedShifts, equals its role.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.lanreren.goldclock.business.model.Shift

internal class RoleChipsFlowContent(
    private val open: List<String>,
    private val shift: Shift,
    private val roleFor: MutableState<Map<String, String>>,
    private val model: EmployeeViewModel,
    private val pickedShifts: List<Shift>,
) {
    /**
     * The opt-in is needed because FlowRowScope is marked experimental.
     */
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        for (role in open) {
            Box(
                modifier =
                    Modifier.clickable {
                        // Assigning a new map through MutableState triggers recomposition, and the
                        // pair replaces any earlier role stored for this shift id.
                        roleFor.value = roleFor.value + (shift.id to role)
                    }
            ) {
                RoleChip(
                    role,
                    model.business.roles,
                    currentRole(model, pickedShifts, roleFor, shift) == role,
                )
            }
        }
    }
}
