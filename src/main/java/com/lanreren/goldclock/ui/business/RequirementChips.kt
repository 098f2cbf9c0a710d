/*
 * Emits one role chip per requirement into the enclosing flow row, using its count as the suffix,
 * so a count of 3 shows "×3".
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.lanreren.goldclock.business.model.RoleRequirement

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.RequirementChips(requirements: List<RoleRequirement>, roles: List<String>) {
    requirements.forEach { requirement ->
        RoleChip(requirement.role, roles, suffix = "×${requirement.count}")
    }
}
