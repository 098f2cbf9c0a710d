package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

// Staffing section of the business setup wizard for shift [k]: the time range,
// the headcount rows per role, and the line that says how many people work the
// shift, with a shortcut to copy the previous shift's headcounts.
@Composable
internal fun staffingContent(
    planState: MutableState<ShiftSetupPlan>,
    use24h: Boolean,
    roles: List<String>,
    state: ClockState,
    shiftNames: List<String>,
    k: Int,
) {
    val plan by planState
    val seg = plan.referenceSegment(k)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier
                    .size(9.dp)
                    .background(shiftColor(k), CircleShape)
            )
            LTRText(
                "${ShiftSetupPlan.clock(seg.first)}–${ShiftSetupPlan.clock(seg.second)}",
                17, FontWeight.SemiBold, Palette.goldSoft,
            )
            Text(
                DurationFormat.hours((seg.second - seg.first) / 60.0, use24h),
                color = Palette.ivory.copy(0.5f), fontSize = 12.sp,
            )
        }
        BizCard(padding = 6) {
            roles.forEachIndexed { ri, role ->
                ShiftEditorHeadcountRow(
                    role = role,
                    roles = roles,
                    count = plan.headcounts.getOrNull(k)?.get(role) ?: 0,
                ) { n -> edit(planState) { headcounts[k] = headcounts[k] + (role to n) } }
                // Hairlines go between rows only, never after the last.
                if (ri < roles.size - 1) Hairline(10)
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            val total = plan.people(k)
            Text(
                state.s(
                    if (total == 1) "עובד אחד במשמרת" else "$total עובדים במשמרת",
                    if (total == 1) "1 person on this shift" else "$total people on this shift",
                ),
                modifier = Modifier.weight(1f),
                color = if (total > 0) Palette.gold else Palette.red,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            // Only shifts after the first have a previous shift to copy, which also keeps
            // shiftNames[k - 1] in range.
            if (k > 0) {
                val same = state.s(
                    "כמו במשמרת ${shiftNames[k - 1]}",
                    "Same as ${shiftNames[k - 1].lowercase()}",
                )
                Text(
                    same,
                    modifier = Modifier.clickable {
                        // Replaces shift k's whole map with shift k-1's, so a role set only on k
                        // drops out and then reads as 0.
                        edit(planState) { headcounts[k] = headcounts[k - 1] }
                    },
                    color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
