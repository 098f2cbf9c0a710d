/*
 * Builds a sheet for adding one unavailable time range. It has a strip of day chips, From and To
 * time rows, a validation message, an Add button, and a dialog holding a 24-hour time picker. The
 * public AddRangeSheet owns four pieces of state: the chosen day key, start and end as minutes
 * since midnight, and which time is being picked. It passes them down as MutableState, so the
 * child composables write to them directly. On each recomposition the day key and minutes become a
 * TimeRange through BusinessCalendar.date, and the range is kept only if valid. A null range
 * disables Add and shows the error text. Tapping a time row sets the picking index, which opens
 * the dialog; its OK button writes the minutes back and clears the index to close it.
 */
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.TimeRange
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard

import java.time.Instant

/**
 * Draws the From and To rows. Each shows its minute value as text, and tapping it stores the row's
 * index in picking: 0 for start, 1 for end. That index is the same value later passed as `which`
 * to the picker dialog.
 */
@Composable
fun ColumnScope.AddRangeSheet(
    state: ClockState,
    start: MutableState<Int>,
    end: MutableState<Int>,
    picking: MutableState<Int?>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf(
            state.s("מ-", "From") to start.value,
            state.s("עד", "To") to end.value,
        ).forEachIndexed { i, (lbl, value) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(lbl, color = Palette.ivory, fontSize = 15.sp, modifier = Modifier.weight(1f))
                LTRText(
                    addRangeSheetLabel(value),
                    size = 17, weight = FontWeight.SemiBold, color = Palette.goldSoft,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Palette.fill(0.08f))
                        .clickable(onClick = remember(i) { { picking.value = i } })
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/** The sheet that adds one unavailable time range on a day of [days]; the range goes to [onAdd]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddRangeSheet(days: List<Instant>, calendar: BusinessCalendar, state: ClockState, onAdd: (TimeRange) -> Unit, onClose: () -> Unit) {
    // days must not be empty, because first() throws on an empty list. As remember has no key, the
    // initial day is fixed at first composition even if days changes later.
    val dayKeyState = remember { mutableStateOf(calendar.dayKey(days.first())) }
    // The defaults are 540 and 1020 minutes, so a new range starts as 09:00 to 17:00.
    val startState = remember { mutableStateOf(9 * 60) }
    val endState = remember { mutableStateOf(17 * 60) }
    // null means no picker dialog is shown. 0 or 1 selects whether the dialog edits start or end.
    val pickingState = remember { mutableStateOf<Int?>(null) }
    // Either date lookup returning null, or isValid failing, leaves range null. For example, start
    // 1020 with end 540 on the same day key builds a TimeRange that is then dropped by takeIf if
    // it is not valid.
    val range = calendar.date(dayKeyState.value, startState.value)?.let { s ->
        calendar.date(dayKeyState.value, endState.value)?.let { e -> TimeRange(s, e) }
    }?.takeIf { it.isValid }
    BizSheet(state.s("שעות שאני לא יכול/ה", "Hours I can't work"), onClose) {
        AddRangeSheetContent(range, days, calendar, dayKeyState, state.isEnglish, startState, endState, state, pickingState, onAdd, onClose)
    }
    pickingState.value?.let { which ->
        val minutes = if (which == 0) startState.value else endState.value
        // Dismissing outside the dialog only clears the picking index, so the start and end values
        // stay unchanged.
        Dialog(onDismissRequest = { pickingState.value = null }) {
            // The picker is seeded from the current value. For example, end 1020 gives hour 17 and
            // minute 0. Because the dialog leaves composition when picking is null, each opening
            // remembers a fresh picker state. The trailing () renders the class instance
            // immediately.
            AddRangeSheetContent(rememberTimePickerState(minutes / 60, minutes % 60, is24Hour = true), state, which, startState, endState, pickingState)()
        }
    }
}

/**
 * Formats a minute count for the From/To rows through ShiftEditorRules.timeString.
 */
private fun addRangeSheetLabel(minutes: Int) = ShiftEditorRules.timeString(minutes)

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
                // One chip per entry in days. A chip is selected when its calendar day key equals
                // the stored key, so tapping a chip only replaces that key.
                for (d in days) {
                    val key = calendar.dayKey(d)
                    val sel = dayKeyState.value == key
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
                        // Shows the first two characters of the calendar's short date string under
                        // the weekday name.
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
            AddRangeSheet(state, startState, endState, pickingState)
        }
        // The message appears whenever range is null, which covers both a failed date lookup and a
        // failed validity check.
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
            // range is checked again inside the click handler. onAdd receives the range before
            // onClose dismisses the sheet.
            if (range != null) { onAdd(range); onClose() }
        }
    }
}

/**
 * Composable function object for the time-picker dialog body. It holds the picker state and the
 * shared start, end and picking states, and `which` (0 or 1) decides which minute field the OK
 * button overwrites.
 */
@OptIn(ExperimentalMaterial3Api::class)
class AddRangeSheetContent(
    private val timePickerState: TimePickerState,
    private val clockState: ClockState,
    private val which: Int,
    private val startState: MutableState<Int>,
    private val endState: MutableState<Int>,
    private val pickingState: MutableState<Int?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.appCard(20, padding = 0).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TimePicker(
                state = timePickerState,
                colors =
                    TimePickerDefaults.colors(
                        selectorColor = Palette.gold,
                        timeSelectorSelectedContainerColor = Palette.gold.copy(alpha = 0.25f),
                        timeSelectorSelectedContentColor = Palette.ivory,
                        timeSelectorUnselectedContentColor = Palette.ivory,
                        clockDialColor = Palette.fill(0.08f),
                        clockDialSelectedContentColor = Palette.ink,
                        clockDialUnselectedContentColor = Palette.ivory,
                    ),
            )
            // For example, picking 14:30 stores 14 * 60 + 30 = 870. Setting pickingState to null
            // afterwards removes the dialog from AddRangeSheet's composition.
            BizPrimaryButton(clockState.s("אישור", "OK"), fullWidth = true, onClick = {
                // Picked time is stored as minutes since midnight into the start (0) or end field
                val minutes = timePickerState.hour * 60 + timePickerState.minute
                if (which == 0) {
                    startState.value = minutes
                } else {
                    endState.value = minutes
                }
                pickingState.value = null
            })
        }
    }
}
