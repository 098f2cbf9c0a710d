package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/**
 * Renders one shift's details into a column; the en flag picks English text for calendar labels
 * and durations.
 */
internal class ShiftDetailSheetContent(

    private val shift: Shift,

    private val state: ClockState,

    private val calendar: BusinessCalendar,

    private val en: Boolean,

    private val model: EmployeeViewModel

) {

    @Composable
    operator fun invoke(scope: ColumnScope) {

        Row(verticalAlignment = Alignment.CenterVertically) {

            // The day label takes the remaining width, pushing the status chip to the row's end.
            Text(calendar.dayLabel(shift.dayKey, en), Modifier.weight(1.0f), Palette.ivory.copy(alpha = 0.7f), 14.sp)

            // Status chip: cancellation first, then the employee's own assignment, then timing and capacity
            if (shift.isCancelled) {

                BizChip(state.s("בוטלה", "Cancelled"), Palette.red)

            } else if (shift.isAssigned(model.me) && model.pendingReturn(shift) != null) {

                BizChip(state.s("הוחזרה · ממתין למנהל", "Given back · waiting"), Palette.bronze, icon = Icons.Default.Undo)

            } else if (shift.isAssigned(model.me)) {

                BizChip(state.s("אני במשמרת", "I'm on it"), Palette.gold, true, Icons.Default.Check)

            } else if (shift.isPast) {

                // Past and started are tested before capacity, so a full shift that has begun or
                // ended shows its timing rather than "Full".
                BizChip(state.s("הסתיימה", "Ended"), Palette.bronze)

            } else if (shift.hasStarted) {

                BizChip(state.s("בעיצומה", "In progress"), Palette.bronze)

            } else if (shift.isFull) {

                BizChip(state.s("מלאה", "Full"), Palette.ivory.copy(alpha = 0.7f))

            } else {

                BizChip(state.s("פתוחה", "Open"), Palette.ok)

            }

        }

        Spacer(Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {

            // The time range is drawn left-to-right so it reads correctly in the Hebrew layout.
            LTRText(calendar.timeRangeString(shift.startTime, shift.endTime), 26, FontWeight.SemiBold, Palette.goldSoft)

            Text(DurationFormat.hours(shift.plannedHours, en), color = Palette.ivory.copy(alpha = 0.5f), fontSize = 14.sp)

        }

        // The break line is shown only for a positive break; zero or a negative value hides it.
        if (shift.breakMinutes > 0) {

            Text(state.s("כולל הפסקה של " + shift.breakMinutes + " דק׳", "Includes a " + shift.breakMinutes + " min break"), color = Palette.soft(0.45f), fontSize = 12.sp)

        }

        // An empty note adds no line or padding.
        if (shift.note.length > 0) {

            Text(shift.note, Modifier.padding(top = 2.dp), Palette.ivory.copy(alpha = 0.75f), 13.sp)

        }

    }

}
