/*
 * Builds the bodies of two settings cards, one for the overtime tiers and one for the shift
 * reminder. Each card reads a Settings snapshot passed in at construction and stores no state of
 * its own. On every control change it calls saveAdvancedSettings with all seven advanced values,
 * replacing only the changed one and copying the rest from the snapshot. The card therefore shows
 * new values only when it is rebuilt with a fresh Settings. Controls below a toggle appear only
 * while that toggle is on, and every label goes through state.s with a Hebrew and an English
 * string.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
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
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.background

/**
 * Implements the composable function type over ColumnScope, so an instance can be passed wherever
 * column content is expected.
 */
class SettingsCardContent(
    private val st: Settings,
    private val state: ClockState,
    private val vm: EarningsViewModel
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.BarChart, null, tint = Palette.gold, modifier = Modifier.size(18.dp))
            Text(
                state.s("שעות נוספות", "Overtime"),
                color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold
            )
            // Takes up the free width so the switch sits at the far end of the row.
            Spacer(Modifier.weight(1f))
            // Only the enabled flag changes; the tier hours and rates are saved as they are, so
            // turning overtime back on brings back the earlier tiers.
            GoldSwitch(st.overtimeEnabled) {
                vm.saveAdvancedSettings(
                    it, st.overtime1Hours, st.overtime1Rate,
                    st.overtime2Hours, st.overtime2Rate, st.forgetfulnessEnabled, st.forgetfulnessHours)
            }
        }

        if (st.overtimeEnabled) {
            Divider()
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    state.s("רמה 1 — אחרי ${st.overtime1Hours.toInt()}ש׳", "Tier 1 — after ${st.overtime1Hours.toInt()}h"),
                    color = Palette.ivory.copy(alpha = 0.6f), fontSize = 12.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tier 1 steps between 1 and 20 hours. For example, raising tier 1 to 9 while
                    // tier 2 is 9 saves tier 2 as 10, and a tier 2 already at 12 stays at 12. The
                    // enabled flag is passed as true because these controls exist only while
                    // overtime is on.
                    Stepper(st.overtime1Hours.toInt(), 1, 20) {
                        val h = it.toDouble()
                        // Tier 2 always starts at least one hour after tier 1
                        vm.saveAdvancedSettings(true, h, st.overtime1Rate,
                            max(st.overtime2Hours, h + 1), st.overtime2Rate,
                            st.forgetfulnessEnabled, st.forgetfulnessHours)
                    }
                    Spacer(Modifier.weight(1f))
                    // Offers a fixed set of tier 1 multipliers, and the chosen one replaces only
                    // overtime1Rate.
                    RatePicker(st.overtime1Rate, listOf(1.25, 1.3, 1.5)) {
                        vm.saveAdvancedSettings(true, st.overtime1Hours, it, st.overtime2Hours, st.overtime2Rate,
                            st.forgetfulnessEnabled, st.forgetfulnessHours)
                    }
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    state.s("רמה 2 — אחרי ${st.overtime2Hours.toInt()}ש׳", "Tier 2 — after ${st.overtime2Hours.toInt()}h"),
                    color = Palette.ivory.copy(alpha = 0.6f), fontSize = 12.sp
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The lower bound follows tier 1, so a tier 1 of 8 hours lets tier 2 go no
                    // lower than 9. The min with 24 keeps that bound from passing the upper limit
                    // of 24.
                    Stepper(st.overtime2Hours.toInt(), min(24, st.overtime1Hours.toInt() + 1), 24) {
                        vm.saveAdvancedSettings(true, st.overtime1Hours, st.overtime1Rate,
                            it.toDouble(), st.overtime2Rate,
                            st.forgetfulnessEnabled, st.forgetfulnessHours)
                    }
                    Spacer(Modifier.weight(1f))
                    RatePicker(st.overtime2Rate, listOf(1.5, 1.75, 2.0)) {
                        vm.saveAdvancedSettings(true, st.overtime1Hours, st.overtime1Rate,
                            st.overtime2Hours, it,
                            st.forgetfulnessEnabled, st.forgetfulnessHours)
                    }
                }
            }
        }
    }
}

/** Shift reminder card: forgetfulness toggle and, when enabled, the reminder delay in hours. */
internal class ReminderCardContent(
    private val settings: Settings,
    private val state: ClockState,
    private val model: EarningsViewModel,
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a Column's content, for
     * example through with(card) { Content() }.
     */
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
            Spacer(Modifier.weight(1f))
            // Only the reminder flag changes here; every overtime value is passed through
            // unchanged.
            GoldSwitch(checked = settings.forgetfulnessEnabled) {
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
                // Truncates the stored hours, so a stored 2.5 shows as 2, and the next step saves
                // a whole number.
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
                // Steps between 1 and 24 hours. The flag is saved as true because the stepper is
                // shown only while the reminder is on.
                Stepper(value = hours, min = 1, max = 24) {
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

/** A hairline between a card's head and its controls. */
@Composable
private fun Divider() = Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.fill(0.1f)))
