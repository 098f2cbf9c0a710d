/*
 * Compares the employee's published shifts with the hours the personal clock recorded. Shifts from
 * the view model's state and its week list are merged and de-duplicated by id. They are then
 * paired with the clock's shifts by PlannedVsActual.pairs and summed into totals and a missed
 * count. With no pairs the sheet shows an empty state. Otherwise it shows a summary card and one
 * row per pair, whose last cell depends on that pair's status.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.service.PlannedVsActual
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/** My published shifts beside the hours my clock recorded for them. */
@Composable
fun PlannedVsActualSheet(vm: EmployeeViewModel, state: ClockState, onClose: () -> Unit) {
    val es by vm.state.collectAsState()
    val en = state.isEnglish
    val cal = vm.cal
    // distinctBy keeps the first shift with each id, so a shift in myShifts wins over the same id
    // in myWeekShifts.
    val shifts = (es.myShifts + vm.myWeekShifts).distinctBy { it.id }
    val pairs = PlannedVsActual.pairs(shifts, state.shifts)
    val summary = PlannedVsActual.summary(pairs)
    BizSheet(title = state.s("מתוכנן מול בפועל", "Planned vs actual"), onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (pairs.isEmpty()) {
                BizEmptyState(Icons.Default.CompareArrows, state.s("אין משמרות להשוואה", "No shifts to compare"),
                    state.s("משמרות שפורסמו לך יופיעו כאן.", "Shifts published for you show up here."))
                // Leaves the Column early, so neither the summary nor any rows show for an empty
                // comparison.
                return@Column
            }
            BizCard {
                Text(state.s("מתוכנן ", "Planned ") + DurationFormat.hours(summary.plannedHours, en) + " · " +
                    state.s("בפועל ", "Actual ") + DurationFormat.hours(summary.actualHours, en),
                    color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The missed line appears only when at least one shift has no clock record.
                if (summary.missed > 0) Text(state.s("${summary.missed} משמרות בלי שעון", "${summary.missed} shifts without a clock"),
                    color = Palette.red, fontSize = 12.sp)
            }
            pairs.forEach { p ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(cal.dayLabel(p.shift.dayKey, en), Modifier.weight(1f), color = Palette.ivory.copy(0.75f), fontSize = 13.sp)
                    LTRText(DurationFormat.hours(p.plannedHours, en), 13, FontWeight.Normal, Palette.soft(0.6f))
                    // Only matched pairs show actual hours. Missed and upcoming pairs show a chip
                    // in that place.
                    when (p.status) {
                        PlannedVsActual.Status.MATCHED -> LTRText(DurationFormat.hours(p.actualHours, en), 13, FontWeight.SemiBold, Palette.gold)
                        PlannedVsActual.Status.MISSED -> BizChip(state.s("לא נרשם", "Missed"), Palette.red)
                        PlannedVsActual.Status.UPCOMING -> BizChip(state.s("בקרוב", "Upcoming"), Palette.info)
                    }
                }
            }
        }
    }
}
