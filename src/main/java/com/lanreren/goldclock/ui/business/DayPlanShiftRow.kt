/*
 * Draws one shift row of the day plan sheet: a name with a switch that adds or removes the row's
 * index in the enabled set, and, while enabled, a time editor whose callbacks rewrite this shift
 * in the shifts list. Times are minutes, where values of 1440 and above fall on the next day.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.DayShift
import com.lanreren.goldclock.ui.GoldSwitch
import com.lanreren.goldclock.ui.Palette

/**
 * index keys the name and the enabled set, while shiftIndex is the shift's position in shifts; it
 * must be a valid index there or the editor callbacks throw.
 */
private class DayPlanShiftRow(
	private val index: Int,
	private val shift: DayShift,
	private val shiftIndex: Int,
	private val names: List<String>,
	private val enabled: MutableState<Set<Int>>,
	private val shifts: MutableState<List<DayShift>>,
) {
    @Composable
	fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(names.getOrElse(index) { "" }, modifier = Modifier.weight(1f), color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            GoldSwitch(enabled.value.contains(index), remember(index) { { on: Boolean -> enabled.value = if (on) enabled.value + index else enabled.value - index } })
        }
        if (enabled.value.contains(index)) {
            Spacer(Modifier.height(10.dp))
            // The editor sees only minutes of the day, so a start of 1500 shows as 60.
            val s0 = shift.start % 1440
            val e0 = shift.end % 1440
            ShiftEditorTimeRow(
                startMinute = s0,
                endMinute = e0,
                onStartChanged = remember(shift, shiftIndex) {
                    { minute: Int ->
                        // A shift that started on the next day stays there when moved to a morning time
                        val wasOvernight = shift.start >= 1440 && minute < 720
                        // For example, with start 1500 and end 1560, picking 300 keeps the shift
                        // overnight and gives 1740 to 1800; picking 800 gives 800 to 860.
                        val duration = shift.end - shift.start
                        val newStart = minute + if (wasOvernight) 1440 else 0
                        // A negative length collapses to zero, so the end then equals the new
                        // start.
                        val newShift = shift.copy(start = newStart, end = newStart + duration.coerceAtLeast(0))
                        // Copies the list and assigns a new one so the state holder sees a changed
                        // value.
                        val list = shifts.value.toMutableList()
                        list[shiftIndex] = newShift
                        shifts.value = list
                    }
                },
                onEndChanged = remember(shift, shiftIndex) {
                    { minute: Int ->
                        val sStart = shift.start % 1440
                        // An end at or before the start wraps into the following day
                        val newEndAbs = if (minute > sStart) minute - sStart else minute + (1440 - sStart)
                        // newEndAbs is the length from the start: with start 1320 and 360 picked
                        // it is 480, so the end becomes 1800. Picking the start minute itself
                        // gives a full 1440.
                        val newShift = shift.copy(end = shift.start + newEndAbs)
                        val list = shifts.value.toMutableList()
                        list[shiftIndex] = newShift
                        shifts.value = list
                    }
                },
            )
        }
    }
}
