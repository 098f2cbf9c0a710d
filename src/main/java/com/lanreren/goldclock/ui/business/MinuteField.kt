/*
 * Shows a minute of the day as "HH:MM" text and, when tapped, opens a 24-hour time picker in a
 * dialog. Whether the dialog is open lives in remembered state. A confirmed pick goes to onChange
 * first, and the dialog closes after that.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import com.lanreren.goldclock.ui.Palette

/** "HH:MM" of a minute of the day; a tap opens the minute picker, whose pick goes to [onChange] as minutes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MinuteField(minutes: Int, onChange: (Int) -> Unit, size: Int = 15) {
    val open = remember { mutableStateOf(false) }
    LTRText(ShiftEditorRules.timeString(minutes), size, FontWeight.SemiBold, Palette.gold, Modifier.clickable { open.value = true })
    if (open.value) Dialog(onDismissRequest = { open.value = false }) {
        // mod keeps the picker's start inside one day, even for negative values or values over
        // 1440. For example, 1500 opens at 01:00 and -30 opens at 23:30.
        MinutePickerContent(rememberTimePickerState(minutes.mod(1440) / 60, minutes.mod(60), is24Hour = true)) { onChange(it); open.value = false }
    }
}
