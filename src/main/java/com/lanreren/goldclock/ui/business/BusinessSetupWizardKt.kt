package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.OpeningHours
import com.lanreren.goldclock.business.model.SaturdayNight
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.GoldSwitch
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard
import java.time.Instant

/**
 * Edits the weekly opening hours: one common pair of hours, per-day switches and overrides, and an
 * optional Saturday night entry. Every change is written back into plan.
 */
@Composable
fun hoursContent(
    state: ClockState,
    commonHours: MutableState<OpeningHours>,
    customDays: MutableState<Set<Int>>,
    plan: MutableState<ShiftSetupPlan>,
    selectedDay: MutableState<Int?>,
    calendar: BusinessCalendar,
    short: Boolean,
    instant: Instant,
    otherSaturday: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(18.dp),
    ) {
        BizSectionHeader(
            state.s("שעות רגילות", "USUAL HOURS"),
            state.s("חל על כל הימים הפתוחים", "Applies to every open day"),
        )
        // commonHours is written before applyCommon runs, so applyCommon sees the new open or
        // close value.
        ShiftEditorTimeRow(
            startMinute = commonHours.value.open,
            endMinute = commonHours.value.close,
            onStartChanged = {
                commonHours.value = commonHours.value.copy(open = it)
                applyCommon(customDays, commonHours, plan)
            },
            onEndChanged = {
                commonHours.value = commonHours.value.copy(close = it)
                applyCommon(customDays, commonHours, plan)
            },
        )

        BizSectionHeader(
            state.s("ימים", "DAYS"),
            state.s("כבה ימים סגורים, או קבע ליום שעות אחרות", "Switch off closed days, or give a day its own hours"),
        )
        Column(verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
            // dayIndex 0 to 6 indexes plan.value.days directly, so days must hold at least seven
            // entries.
            for (dayIndex in 0..6) {
                val hours = plan.value.days[dayIndex]
                // selectedDay holds a single index, so at most one day's editor is expanded at a
                // time.
                val expanded = selectedDay.value == dayIndex
                Column(
                    Modifier
                        .fillMaxWidth()
                        .appCard(BizUI.corner)
                        .padding(12.dp),
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) {
                        GoldSwitch(
                            checked = hours.isOpen,
                            onCheckedChange = { isOpen ->
                                edit(plan) {
                                    // A day switched on that is not in customDays is reset to the
                                    // current common hours. A custom day, or any day being
                                    // switched off, keeps its stored open and close, so a custom
                                    // day that is switched back on returns to its own hours.
                                    days[dayIndex] = if (isOpen && dayIndex !in customDays.value) {
                                        commonHours.value.let { days[dayIndex].copy(isOpen = true, open = it.open, close = it.close) }
                                    } else {
                                        days[dayIndex].copy(isOpen = isOpen)
                                    }
                                    hoursChanged()
                                }
                                if (!isOpen && selectedDay.value == dayIndex) selectedDay.value = null
                            },
                        )
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
                        ) {
                            // The label comes from the calendar date of dayIndex relative to
                            // instant, not from a fixed weekday list. short selects the
                            // abbreviated form.
                            Text(
                                calendar.weekdayName(dayDate(calendar, instant, dayIndex), short),
                                color = if (hours.isOpen) Palette.ivory else Palette.soft(0.45f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            if (hours.isOpen) {
                                // The range ends at extendedClose, not close. A day equal to
                                // plan.reference is dimmed, and any other open day is drawn in
                                // goldSoft.
                                LTRText(
                                    "${ShiftSetupPlan.clock(hours.open)}–${ShiftSetupPlan.clock(hours.extendedClose)}",
                                    color = if (hours == plan.value.reference) Palette.ivory.copy(alpha = 0.55f) else Palette.goldSoft,
                                    size = 12,
                                )
                            } else {
                                Text(
                                    state.s("סגור", "Closed"),
                                    color = Palette.soft(0.4f),
                                    fontSize = 12.sp,
                                )
                            }
                        }
                        // "Other hours" appears only on open days. Tapping it again while expanded
                        // collapses the editor by setting selectedDay to null.
                        if (hours.isOpen) {
                            Text(
                                if (expanded) state.s("סיום", "Done") else state.s("שעות אחרות", "Other hours"),
                                color = Palette.gold,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable(onClick = {
                                    selectedDay.value = if (expanded) null else dayIndex
                                }),
                            )
                        }
                    }
                    // Both conditions are checked, so a closed day never shows the editor even if
                    // selectedDay still points at it.
                    if (expanded && hours.isOpen) {
                        // Each edit checks the day against the common hours again. Matching both
                        // open and close removes the day from customDays, and any difference adds
                        // it. hoursChanged runs in a second edit, after customDays has been
                        // updated.
                        ShiftEditorTimeRow(
                            startMinute = hours.open,
                            endMinute = hours.close,
                            onStartChanged = { newOpen ->
                                edit(plan) { days[dayIndex] = days[dayIndex].copy(open = newOpen) }
                                // A day whose hours match the common hours again stops being custom.
                                val updated = plan.value.days[dayIndex]
                                val fallsBackToCommon = updated.open == commonHours.value.open && updated.close == commonHours.value.close
                                customDays.value = if (fallsBackToCommon) customDays.value - dayIndex else customDays.value + dayIndex
                                edit(plan) { hoursChanged() }
                            },
                            onEndChanged = { newClose ->
                                edit(plan) { days[dayIndex] = days[dayIndex].copy(close = newClose) }
                                val updated = plan.value.days[dayIndex]
                                val fallsBackToCommon = updated.open == commonHours.value.open && updated.close == commonHours.value.close
                                customDays.value = if (fallsBackToCommon) customDays.value - dayIndex else customDays.value + dayIndex
                                edit(plan) { hoursChanged() }
                            },
                        )
                    }

                    // Saturday night shows under its own day, and only while that day is closed.
                    val saturdayNight = plan.value.saturdayNight
                    if (saturdayNight != null && saturdayNight.day == dayIndex && !hours.isOpen) {
                        Hairline()
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)) {
                            // Switching Saturday night off also clears otherSaturday, so its
                            // editor starts collapsed the next time it is switched on.
                            GoldSwitch(
                                checked = saturdayNight.isOn,
                                onCheckedChange = { on ->
                                    edit(plan) { this.saturdayNight = this.saturdayNight?.copy(isOn = on) }
                                    if (!on) otherSaturday.value = false
                                },
                            )
                            Column(
                                Modifier.weight(1f),
                                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(5.dp),
                                ) {
                                    Icon(Icons.Default.NightsStay, null, Modifier.size(12.dp), tint = if (saturdayNight.isOn) Palette.ivory else Palette.soft(0.45f))
                                    Text(
                                        SaturdayNight.title(short),
                                        color = if (saturdayNight.isOn) Palette.ivory else Palette.soft(0.45f),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                if (saturdayNight.isOn) {
                                    LTRText(
                                        "${ShiftSetupPlan.clock(saturdayNight.hours.open)}–${ShiftSetupPlan.clock(saturdayNight.hours.extendedClose)}",
                                        color = Palette.goldSoft,
                                        size = 12,
                                    )
                                } else {
                                    Text(state.s("כבוי", "Off"), color = Palette.soft(0.4f), fontSize = 12.sp)
                                }
                            }
                            if (saturdayNight.isOn) {
                                Text(
                                    if (otherSaturday.value) state.s("סיום", "Done") else state.s("שעות אחרות", "Other hours"),
                                    color = Palette.gold,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    modifier = Modifier.clickable { otherSaturday.value = !otherSaturday.value },
                                )
                            }
                        }
                        // This editor reads and writes saturdayNight.open and close. The summary
                        // line above shows hours.open and hours.extendedClose.
                        if (otherSaturday.value && saturdayNight.isOn) {
                            ShiftEditorTimeRow(
                                startMinute = saturdayNight.open,
                                endMinute = saturdayNight.close,
                                onStartChanged = { newOpen -> edit(plan) { this.saturdayNight = this.saturdayNight?.copy(open = newOpen) } },
                                onEndChanged = { newClose -> edit(plan) { this.saturdayNight = this.saturdayNight?.copy(close = newClose) } },
                            )
                        }
                    }
                }
            }
        }
    }
}
