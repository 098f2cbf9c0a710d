/*
 * Builds the day-and-time picker: a scrolling row of 14 day chips followed by a row with a "Time"
 * label and a minute field. The chips run from seven days before ms.value.weekStart to six days
 * after it. Because ms is read during composition, a change to weekStart rebuilds the list. The
 * selected day and the minute live in MutableStates owned by the caller, and the chips and the
 * field write straight back into them.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

internal class ScheduleNoteSheetContent(
    private val vm: ManagerViewModel,
    private val state: ClockState,
    private val ms: State<ManagerState>,
    private val dayKey: MutableState<String>,
    private val minute: MutableState<Int>,
) {
    @Composable
    fun ColumnScope.BizCard() {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Day keys for the week before the week start and the week itself
            val days =
                (-7..6).map { vm.cal.dayKey(vm.cal.addingDays(it, ms.value.weekStart)) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each item builds a DayItemContent over the same days list and the same dayKey,
                // so all chips share one selection.
                items(days.size) { DayItemContent(days, vm, dayKey, state).invoke(this, index = it)}
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is passed to state.s in both its Hebrew and English forms.
                Text(
                    state.s("שעה", "Time"),
                    color = Palette.ivory,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                )
                // The field gets the current minute, and its callback stores every new value into
                // minute without any range check here.
                MinuteField(
                    minute.value,
                    { minute.value = it },
                )
            }
        }
    }

}
