package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.TimeRange
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import java.time.Instant

/** Day chip strip + start/end selectors + validation message + Add button. */
@Composable
private fun ColumnScope.AddRangeSheetContent(
    range: TimeRange?,
    days: List<Instant>,
    calendar: BusinessCalendar,
    dayKeyState: MutableState<String>,
    en: Boolean,
    startState: MutableState<Int>,
    endState: MutableState<Int>,
    state: ClockState,
    pickingState: MutableState<Int?>,
    onAdd: (TimeRange) -> Unit,
    onClose: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // Day strip
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            BizSectionHeader(state.s("יום", "DAY"))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                for (d in days) {
                    val key = calendar.dayKey(d)
                    // Selection is decided by comparing day keys rather than instants, so the chip
                    // is highlighted when dayKeyState holds the key that calendar.dayKey gives for
                    // that instant.
                    val sel = dayKeyState.value == key
                    // Each chip takes an equal share of the row width, so more days make narrower
                    // chips.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (sel) Palette.gold else Palette.fill(0.05f))
                            .clickable { dayKeyState.value = key }
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            calendar.weekdayName(d, en, short = true),
                            color = if (sel) Palette.ink else Palette.ivory,
                            fontSize = 10.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1,
                        )
                        LTRText(
                            calendar.shortDate(d).take(2),
                            size = 14, weight = FontWeight.SemiBold,
                            color = if (sel) Palette.ink else Palette.ivory,
                        )
                    }
                }
            }
        }
        BizCard {
            BizTimePicker(
                label = state.s("התחלה", "Start"),
                hour = startState.value,
                onPick = { startState.value = it; pickingState.value = null },
            )
            BizTimePicker(
                label = state.s("סוף", "End"),
                hour = endState.value,
                onPick = { endState.value = it; pickingState.value = null },
            )
        }
        // A null range means the chosen start and end do not form a valid span. The error text
        // appears only then, and the Add button below stays disabled in the same case.
        if (range == null) {
            Text(
                state.s("שעת הסיום חייבת להיות אחרי ההתחלה.", "End time must be after start time."),
                color = Palette.red, fontSize = 12.sp,
            )
        }
        BizPrimaryButton(
            state.s("הוסף", "Add"), Icons.Default.Add,
            enabled = range != null,
        ) {
            // The button is already disabled when range is null, but the click handler checks
            // again before use. onAdd receives the range before onClose dismisses the sheet.
            if (range != null) { onAdd(range); onClose() }
        }
    }
}
