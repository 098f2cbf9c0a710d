/*
 * Renders one avatar-and-name row per assignment of the shift, placed directly into the caller's
 * flow row so the rows wrap as space allows. Each name and staff level is looked up on the view
 * model by the assignment's user ID.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.ui.Palette

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.ManagerAssignmentChips(shift: Shift, vm: ManagerViewModel) {
    shift.assignments.forEach { assignment: Assignment ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            val name = vm.name(assignment.userID)
            // The avatar tint follows the member's staff level, and the STAFF color is used when
            // no member is found for the user ID.
            MemberAvatar(name, 20, BizUI.levelColor(vm.member(assignment.userID)?.level ?: StaffLevel.STAFF))
            Text(vm.name(assignment.userID), color = Palette.ivory.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 1)
        }
    }
}
