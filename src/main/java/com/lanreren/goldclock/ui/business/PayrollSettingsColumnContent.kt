/*
 * Draws four stepper rows that edit the overtime rules: regular day hours, hours at the first
 * rate, the first rate and the rate after it. Each row shows its current value as text. A step
 * passes the clamped new value to set, together with a function that copies the rules with that
 * one field replaced. Labels give state.s a Hebrew and an English text, and en is passed to
 * DurationFormat.hours for the hour values.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.OvertimeRules
import com.lanreren.goldclock.clock.ClockState
import kotlin.math.roundToInt

/**
 * Both the shown values and the base of each step are read from the rules given here, so the rows
 * show and step from that snapshot until this class is built again with newer rules.
 */
internal class PayrollSettingsColumnContent(
    private val state: ClockState,
    private val rules: OvertimeRules,
    private val en: Boolean,
    private val vm: ManagerViewModel,
    // Applies a change to the overtime rules through the view model
    private val set: (ManagerViewModel, (OvertimeRules) -> OvertimeRules) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            RuleRow(
                state.s("יום עבודה רגיל", "Regular day"),
                rules.dailyHours, 4.0, 12.0, 0.5, DurationFormat.hours(rules.dailyHours, en)
            ) { d -> set(vm) { it.copy(dailyHours = d) } }
            RuleRow(
                state.s("שעות בתעריף הראשון", "Hours at the first rate"),
                rules.firstTierHours, 0.0, 6.0, 0.5, DurationFormat.hours(rules.firstTierHours, en)
            ) { d -> set(vm) { it.copy(firstTierHours = d) } }
            RuleRow(
                state.s("תעריף ראשון", "First rate"),
                rules.firstRate, 1.0, 3.0, 0.05, "${(rules.firstRate * 100).roundToInt()}%"
            ) { d -> set(vm) { it.copy(firstRate = d) } }
            RuleRow(
                state.s("תעריף אחר כך", "Rate after that"),
                rules.secondRate, 1.0, 3.0, 0.05, "${(rules.secondRate * 100).roundToInt()}%"
            ) { d -> set(vm) { it.copy(secondRate = d) } }
        }
    }
}

/** One rule: its label, its value as text and a stepper moving it by [step] within [min]..[max]. */
@Composable
private fun RuleRow(label: String, value: Double, min: Double, max: Double, step: Double, text: String, onChange: (Double) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Palette.ivory, fontSize = 14.sp)
        // The new value is clamped before onChange, which is still called when nothing moves: at
        // 12.0 with step 0.5 and max 12.0, plus gives 12.5, clamped back to 12.0.
        BizStepper(text, { onChange((value - step).coerceIn(min, max)) }, { onChange((value + step).coerceIn(min, max)) })
    }
}
