/*
 * Draws one payroll row: a currency symbol, a decimal wage field backed by the caller's wageText
 * state, and a save action shown only while the caller reports the wage as changed. Tapping it
 * hands the user id, view model and three shared states to save.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.PlainField

@Composable
internal fun PayrollPersonRow(
    state: ClockState,
    wageChanged: Boolean,
    userID: String,
    vm: ManagerViewModel,
    wageText: MutableState<String>,
    loadedWage: MutableState<Double?>,
    wageStart: MutableState<WageStart?>
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(state.symbol, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold)
        PlainField(
            wageText.value,
            { wageText.value = WageField.clamped(it) },
            state.s("\u05dc\u05de\u05e9\u05dc 40", "e.g. 40"),
            Modifier.weight(1f),
            keyboardType = KeyboardType.Decimal,
            fontSize = 24.sp
        )
        // The caller computes wageChanged; this row never compares wageText with loadedWage.
        if (wageChanged) {
            Text(
                state.s("\u05e9\u05de\u05d5\u05e8", "Save"),
                Modifier.clickable { save(userID, vm, wageText, loadedWage, wageStart) },
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                color = Palette.gold
            )
        }
    }
}
