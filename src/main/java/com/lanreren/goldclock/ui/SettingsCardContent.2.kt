package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.Settings

/** Shift reminder card: forgetfulness toggle and, when enabled, the reminder delay in hours. */
private class SettingsCardContent(
    private val settings: Settings,
    private val state: ClockState,
    private val model: EarningsViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(Icons.Filled.NotificationsActive, null, Modifier.size(18.dp), tint = Palette.gold)
            Text(
                state.s("תזכורת שכחתי לסגור", "Shift Reminder"),
                color = Palette.ivory,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes the leftover width, pushing the switch to the row's end.
            Spacer(Modifier.weight(1f))
            GoldSwitch(checked = settings.forgetfulnessEnabled) {
                // The whole advanced-settings set is saved together, so the current overtime
                // values are passed back as they are and only the toggle changes.
                model.saveAdvancedSettings(
                    settings.overtimeEnabled, settings.overtime1Hours, settings.overtime1Rate,
                    settings.overtime2Hours, settings.overtime2Rate,
                    it, settings.forgetfulnessHours,
                )
            }
        }
        if (settings.forgetfulnessEnabled) {
            Divider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    state.s("התרע אחרי", "Remind after"),
                    color = Palette.ivory.copy(alpha = 0.65f),
                    fontSize = 15.sp,
                )
                Spacer(Modifier.weight(1f))
                // toInt() drops any fraction, so a stored 1.5 shows and steps as 1h. The first
                // stepper tap then saves a whole number.
                val hours = settings.forgetfulnessHours.toInt()
                Text(
                    text = state.s(
                        if (hours == 1) "שעה אחת" else "$hours שעות",
                        if (hours == 1) "1h" else "${hours}h",
                    ),
                    color = Palette.gold,
                    fontSize = 15.sp,
                )
                Spacer(Modifier.width(10.dp))
                // Stepping is held between 1 and 24 hours.
                Stepper(value = hours, min = 1, max = 24) {
                    // Always passes true, since this row only shows while reminders are on. The
                    // stepper's Int is widened back to Double hours. All other advanced settings
                    // are resent unchanged.
                    model.saveAdvancedSettings(
                        settings.overtimeEnabled, settings.overtime1Hours, settings.overtime1Rate,
                        settings.overtime2Hours, settings.overtime2Rate,
                        true, it.toDouble(),
                    )
                }
            }
        }
    }
}
