package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.Stepper

/** כמה משמרות רוצה (0 = ללא העדפה). */
internal class AvailabilityEditorShiftsContent(
    private val draft: Availability,
    private val vm: EmployeeViewModel,
    private val state: ClockState
) {
    @Composable
    internal operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, modifier = Modifier) {
            // Weight 1 lets the text take all spare width, which keeps the Stepper at the row's
            // end whatever the label length.
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(
                    state.s("כמה משמרות אני רוצה השבוע", "Shifts I want this week"),
                    color = Palette.ivory, fontSize = 14.sp
                )
                // A value of 0 means "no preference", so it gets its own label instead of reading
                // "Up to 0".
                val (he, en) = if (draft.maxShiftsWanted == 0) "לא משנה" to "No preference"
                else "עד ${draft.maxShiftsWanted}" to "Up to ${draft.maxShiftsWanted}"
                Text(state.s(he, en), color = Palette.gold, fontSize = 12.sp)
            }
            // The stored value is clamped to 0..14 again, on top of the Stepper's own bounds, so
            // the draft never holds a count outside that range.
            Stepper(value = draft.maxShiftsWanted, min = 0, max = 14,
                onChange = { mutate(vm) { copy(maxShiftsWanted = it.coerceIn(0, 14)) } })
        }
    }
}
