/*
 * Draws one shift segment as a header line above a wrapping row of requirement chips. The header
 * shows a coloured dot, the shift name and the segment's start–end time. The name and the
 * requirements are both looked up by shiftIndex. planState.value is read during composition, so
 * replacing the plan value recomposes the chips.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.ui.Palette

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SegmentRow(
    shiftIndex: Int,
    names: List<String>,
    segment: Pair<Int, Int>,
    roles: List<String>,
    planState: MutableState<ShiftSetupPlan>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The dot colour depends only on the shift index, so every segment of the same shift
            // gets the same colour.
            Box(Modifier.size(9.dp).background(shiftColor(shiftIndex), CircleShape))
            // shiftIndex must be a valid index into names, or this lookup throws
            // IndexOutOfBoundsException. weight(1f) takes the spare width and pushes the time
            // range to the row's end.
            Text(
                names[shiftIndex],
                color = Palette.ivory,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // Each end of the segment is formatted separately by ShiftSetupPlan.clock, and the two
            // are joined with an en dash.
            LTRText(
                "${ShiftSetupPlan.clock(segment.first)}–${ShiftSetupPlan.clock(segment.second)}",
                15,
                FontWeight.SemiBold,
                Palette.goldSoft
            )
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // FlowRow moves chips onto further lines when they don't fit the width.
            RequirementChips(planState.value.requirements(shiftIndex, roles), roles)
        }
    }
}
