/*
 * Renders a shift's staffing as one row per requirement: a role chip showing filled over needed,
 * then the assigned people's names looked up through the view model, or a dimmed bilingual
 * placeholder when nobody is assigned. Content is a ColumnScope extension, so it runs inside a
 * caller's Column.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

internal class ShiftDetailBizCard(
    private val shift: Shift,
    private val vm: EmployeeViewModel,
    private val state: ClockState,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            for (req in shift.requirements) {
                // Assignments match requirements by role alone, so two requirements sharing a role
                // would both list every assignee of it.
                val people = shift.assignments.filter { it.role == req.role }.map { vm.name(it.userID) }
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // For example, one of three filled shows "1/3"; nothing caps the count, so
                    // over-assignment shows "4/3".
                    RoleChip(req.role, vm.business.roles, suffix = "${people.size}/${req.count}")
                    Text(
                        if (people.isEmpty()) state.s("עדיין אין נרשמים", "No one yet")
                        else people.joinToString(" · "),
                        color = if (people.isEmpty()) Palette.soft(0.4f) else Palette.ivory.copy(alpha = 0.8f),
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}
