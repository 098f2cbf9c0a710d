package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/**
 * Draws one member's row: avatar, name, shift chips and a count line, then a trailing check icon.
 * The selected flag sets both the avatar color and the icon's shape and tint.
 */
@Composable
private fun ColumnScope.SwapRequestBizCard(
    vm: EmployeeViewModel,
    member: BusinessMember,
    selected: Boolean,
    count: Int,
    state: ClockState,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MemberAvatar(
            member.displayName,
            size = 40,
            color = if (selected) Palette.gold else Palette.ivory.copy(alpha = 0.75f),
        )
        // weight(1f) gives this column all the width left after the 40-size avatar and the 24dp
        // icon, which keeps the icon at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                member.displayName,
                color = Palette.ivory,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // FlowRow wraps the chips onto extra lines when their labels don't fit the width.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                SwapRequestChips(member, vm)
            }
            // count picks the wording. 0 gives the no-shifts text and 1 the singular text. Any
            // other value, negatives included, goes to the else branch, so 3 reads "3 shifts
            // available to exchange".
            Text(
                when {
                    count == 0 -> state.s("אין לו/ה משמרות להחלפה השבוע", "No shifts to exchange this week")
                    count == 1 -> state.s("משמרת אחת אפשרית להחלפה", "1 shift available to exchange")
                    else -> state.s("$count משמרות אפשריות להחלפה", "$count shifts available to exchange")
                },
                color = Palette.soft(0.45f),
                fontSize = 12.sp,
            )
        }
        // Selected shows a filled check in gold, and unselected an outlined circle in a faint
        // tint.
        Icon(
            if (selected) Icons.Default.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (selected) Palette.gold else Palette.soft(0.3f),
        )
    }
}

@Composable
private fun SwapRequestChips(member: BusinessMember, vm: EmployeeViewModel) {
    // The list is keyed only on member, so it is built once per member. Changes behind vm's label
    // lookup are not picked up until member changes.
    val weeklyLabels = remember(member) {
        // Assignments whose shift id yields a null label are dropped, and repeated labels keep
        // only their first place. For example, labels A, null, A, B give chips A and B.
        member.weeklyAssignments
            .map { assignment ->
                val label = vm.scheduleBankLabelFor(assignment.scheduleBankShiftId)
                label
            }
            .filterNotNull()
            .distinct()
    }
    // Each chip is disabled with an empty onClick, so the chips only show labels and take no
    // clicks.
    weeklyLabels.forEach { label ->
        AssistChip(
            onClick = {},
            label = { Text(label, fontSize = 11.sp, maxLines = 1) },
            enabled = false,
        )
    }
}
