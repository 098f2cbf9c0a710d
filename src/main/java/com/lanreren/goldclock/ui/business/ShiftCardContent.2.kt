package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/**
 * Body of one shift card: a day label with a status chip, the time range, the detail chips and an
 * optional note.
 */
private class ShiftCardContent(
    private val vm: ManagerViewModel,
    private val shift: Shift,
    private val en: Boolean,
    private val state: ClockState,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    vm.cal.dayLabel(shift.dayKey, en),
                    color = Palette.ivory.copy(0.7f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                when (shift.status) {
                    ShiftStatus.DRAFT -> BizChip(
                        state.s("טיוטה", "Draft"),
                        Palette.bronze,
                        icon = Icons.Default.Edit,
                    )
                    ShiftStatus.CANCELLED -> BizChip(
                        state.s("בוטלה", "Cancelled"),
                        Palette.red,
                        icon = Icons.Default.Close,
                    )
                    // Fullness is shown only for published shifts. Draft and cancelled shifts show
                    // their status whatever the staffing.
                    ShiftStatus.PUBLISHED -> if (shift.isFull) {
                        BizChip(
                            state.s("מלאה", "Full"),
                            Palette.gold,
                            filled = true,
                            icon = Icons.Default.Check,
                        )
                    } else {
                        BizChip(
                            state.s("פורסמה · חסר", "Published · open"),
                            Palette.warn,
                            icon = Icons.Default.PersonAdd,
                        )
                    }
                }
            }
            LTRText(vm.cal.timeRangeString(shift.startTime, shift.endTime), 30, FontWeight.SemiBold, Palette.goldSoft)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // run supplies the ShiftChipsContent instance, and the FlowRow's scope is the
                // second receiver Content needs.
                ShiftChipsContent(shift, en, state).run { Content() }
            }
            // An empty note adds nothing. An empty Text would still add one more 10dp gap to the
            // column.
            if (shift.note.isNotEmpty()) {
                Text(shift.note, color = Palette.ivory.copy(0.6f), fontSize = 13.sp)
            }
        }
    }
}
