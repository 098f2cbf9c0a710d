/*
 * Shows each role requirement of a shift template as an unselected chip with the required
 * headcount as its suffix, laid out in a FlowRow so the chips wrap across lines.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.business.model.ShiftTemplate

internal class RoleRequirementsContent(
    private val template: ShiftTemplate,
    private val vm: ManagerViewModel,
) {
    /**
     * FlowRowScope is experimental layout API, so this extension needs the opt-in to compile.
     */
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    operator fun FlowRowScope.invoke() {
        template.requirements.forEach { requirement ->
            RoleChip(
                requirement.role,
                vm.business.roles,
                selected = false,
                suffix = requirement.count.toString(),
            )
        }
    }
}
