package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.clock.ClockState

/**
 * Edits five caller-owned MutableState settings in place: each control writes its new value
 * straight into the given state, so the caller reads them back later; en is passed only to
 * DurationFormat.hours for the hour labels.
 */
@Composable
fun ColumnScope.BusinessSettingsColumnContent(
    state: ClockState, en: Boolean,
    maxWeekly: MutableState<Double>, minRest: MutableState<Double>, cutoff: MutableState<Double>,
    breakMin: MutableState<Int>, reminder: MutableState<Int>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // — Hours limits —
        LimitRow(
            label = state.s("מקסימום שעות שבועיות", "Max weekly hours"),
            hint = state.s("0 = ללא הגבלה", "0 = unlimited"),
        ) {
            // Weekly cap moves from 0 to 80 in steps of 1; at 0 the label reads None rather than a
            // zero duration, matching the hint that 0 means no limit.
            DoubleStepButtons(maxWeekly.value, 0.0, 80.0, 1.0,
                if (maxWeekly.value == 0.0) state.s("ללא", "None") else DurationFormat.hours(maxWeekly.value, en)) {
                maxWeekly.value = it
            }
        }
        Hairline()
        LimitRow(
            label = state.s("מנוחה מינימלית בין משמרות", "Min rest between shifts"),
            hint  = state.s("0 = לא נבדק", "0 = not checked"),
        ) {
            // Rest check ranges from 0 to 24; at 0 the label shows Off.
            DoubleStepButtons(minRest.value, 0.0, 24.0, 1.0,
                if (minRest.value == 0.0) state.s("כבוי", "Off") else DurationFormat.hours(minRest.value, en)) {
                minRest.value = it
            }
        }
        Hairline()
        // The value DoubleStepButtons passes is used only to tell up from down; the step is
        // recomputed below and clamped to 0–168. Going up uses 12 from 24 on, going down only
        // above 24, so 24 goes up to 36 but down to 23, and 36 goes down to 24.
        LimitRow(
            label = state.s("ביטול הרשמה עצמי עד", "Self-unclaim cutoff"),
            hint  = state.s("שעות לפני המשמרת; אחרי זה צריך אישור מנהל", "Hours before the shift; later needs manager approval"),
        ) {
            // Steps by 12 hours once the cutoff reaches a day, otherwise by 1 hour
            DoubleStepButtons(cutoff.value, 0.0, 168.0, 1.0, DurationFormat.hours(cutoff.value, en)) { v ->
                cutoff.value = if (v > cutoff.value) minOf(168.0, cutoff.value + (if (cutoff.value >= 24) 12 else 1))
                else maxOf(0.0, cutoff.value - (if (cutoff.value > 24) 12 else 1))
            }
        }
        Hairline()
        // — Defaults —
        PickerRow(state.s("הפסקה ברירת מחדל", "Default break"),
            listOf(0, 15, 30, 45, 60), breakMin.value,
            { if (it == 0) state.s("ללא", "None") else state.s("$it דק׳", "$it min") }) { breakMin.value = it }
        // Break choices are fixed minute counts, with 0 labelled None.
        Hairline()
        PickerRow(state.s("תזכורת לפני משמרת", "Shift reminder"),
            listOf(0, 15, 30, 60, 120, 180, 1440), reminder.value,
            { reminderLabel(state, it) }) { reminder.value = it }
    }
}
