/*
 * Renders the wage section of one person's payroll sheet into the caller's column: a heading, the
 * wage input row, an optional start choice, any already scheduled change and a closing note. The
 * caller owns the wageText, loadedWage and wageStart state and hands it on to PayrollPersonRow,
 * while the start picker writes its choice back into wageStart. The caller also computes
 * wageChanged, which decides whether the start picker appears at all.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventRepeat
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.service.PayrollStore
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

@Composable
fun ColumnScope.PayrollPersonSheetContent(
    state: ClockState,
    wageChanged: Boolean,
    model: ManagerViewModel,
    userID: String,
    wageText: MutableState<String>,
    loadedWage: MutableState<Double?>,
    wageStart: MutableState<WageStart?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            state.s("שכר לשעה", "Hourly wage"),
            color = Palette.ivory,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The wage inputs are laid out left-to-right
        androidx.compose.runtime.CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {
            // The left-to-right direction is scoped to this row only, so the heading, picker and
            // notes around it keep the app's own direction.
            PayrollPersonRow(state, wageChanged, userID, model, wageText, loadedWage, wageStart)
        }
        // Only ever ask for a date once the wage has actually changed
        if (wageChanged) {
            // A null wageStart still shows From today as selected, but the state stays null until
            // the user taps an option.
            WageStartPicker(state, wageStart.value) { wageStart.value = it }
        }
        // Show a wage change that is already scheduled for this person
        PayrollStore.settings(model.businessID).upcomingWage(userID)?.let { scheduled ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the text beside it carries the
                // meaning.
                Icon(
                    Icons.Default.EventRepeat, null, modifier = Modifier.size(14.dp), tint = Palette.info,
                )
                // The hourly figure is cut with toInt rather than rounded, so a scheduled 45.9 is
                // shown as 45.
                Text(
                    state.s(
                        "כבר נקבע: ${scheduled.hourly.toInt()} לשעה מ-${scheduled.from}",
                        "Already scheduled: ${scheduled.hourly.toInt()} / hr from ${scheduled.from}",
                    ),
                    color = Palette.info, fontSize = 12.sp,
                )
            }
        }
        // This note is shown in every case, whether or not the wage has changed or a change is
        // scheduled.
        Text(
            state.s(
                "השכר נקבע על ידך. העובד/ת רואה את המספר שלו/ה בלבד, ולא יכול/ה לשנות אותו.",
                "You set this. They can see their own number and cannot change it.",
            ),
            color = Palette.soft(0.45f), fontSize = 12.sp,
        )
    }
}

/** From when a changed wage applies: today or the first of next month. */
@Composable
internal fun WageStartPicker(state: ClockState, value: WageStart?, onPick: (WageStart) -> Unit) {
    // TODAY is only the displayed fallback for a null value; onPick is called just when the user
    // selects a segment.
    BizSegmented(listOf(WageStart.TODAY to state.s("מהיום", "From today"), WageStart.NEXT_MONTH to state.s("מהחודש הבא", "From next month")),
        value ?: WageStart.TODAY, onSelect = onPick)
}
