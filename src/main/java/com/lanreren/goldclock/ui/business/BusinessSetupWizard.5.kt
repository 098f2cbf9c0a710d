package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

@Composable
private fun saturdayNightStaffing(
    editor: MutableState<ShiftSetupPlan>,
    hebrew: Boolean,
    roles: List<String>,
    clockState: ClockState,
    personCount: Int,
    names: List<String>,
) {
    // With no active Saturday night, nothing is drawn.
    val night = editor.value.activeSaturdayNight ?: return
    val index = editor.value.saturdayNightIndex(night)
    val counts = editor.value.saturdayNightHeadcount(night)
    val dark = shiftColor(index)
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.NightsStay, null, Modifier.size(14.dp), tint = dark)
            LTRText(
                "${ShiftSetupPlan.clock(night.hours.open)}–${ShiftSetupPlan.clock(night.hours.extendedClose)}",
                size = 17, weight = FontWeight.SemiBold, color = Palette.goldSoft,
            )
            // Duration is divided by 60.0 to get fractional hours, e.g. 90 gives 1.5.
            Text(DurationFormat.hours(night.hours.duration / 60.0, hebrew), color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp)
        }
        BizCard(padding = 6) {
            roles.forEachIndexed { i, role ->
                ShiftEditorHeadcountRow(role, roles, counts[role] ?: 0) { count2 ->
                    edit(editor) {
                        // Adding the pair replaces only this role's entry and keeps the other
                        // roles' counts. If saturdayNight is null, it stays null.
                        saturdayNight = saturdayNight?.copy(headcount = saturdayNightHeadcount(night) + (role to count2))
                    }
                }
                // Draws a divider between rows only, none after the last.
                if (i < roles.size - 1) Hairline(10)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(
                clockState.s(
                    if (personCount == 1) "עובד אחד במוצאי שבת" else "$personCount עובדים במוצאי שבת",
                    if (personCount == 1) "1 person on Saturday night" else "$personCount people on Saturday night",
                ),
                color = (if (personCount > 0) Palette.gold else Palette.red),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // Copies the headcounts of the shift at this index onto the Saturday night.
            Text(
                clockState.s("כמו במשמרת ${names[index]}", "Same as ${names[index].lowercase()}"),
                color = Palette.gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    // Replaces the whole map rather than merging. Roles absent from that shift
                    // then read as 0 through the `?: 0` fallback.
                    edit(editor) { saturdayNight = saturdayNight?.copy(headcount = headcounts[index]) }
                },
            )
        }
    }
}

/**
 * In FIRST_RUN mode, any step after the first goes back one step. At the first step, and in every
 * other mode, it tries to finish instead.
 */
private fun backOrFinish(state: SetupMode, index: Int, steps: List<Step>, finishBlocked: Boolean, onFinish: () -> Unit, step: MutableState<Step>, done: MutableState<Boolean>) {
    when {
        state == SetupMode.FIRST_RUN && index > 0 -> step.value = steps[index - 1]
        // Finishing is skipped while blocked or once done is set, so onFinish never runs in either
        // case.
        finishBlocked || done.value -> return
        else -> onFinish()
    }
}
