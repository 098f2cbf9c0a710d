/*
 * Lays out a time picker and a confirm button in one card. The caller owns the TimePickerState, so
 * the dial and the button read the same hour and minute, and the button reports them only when
 * pressed.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard

/**
 * Body of the minute picker dialog: a time picker and a confirm button that
 * reports the picked time as minutes since midnight.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MinutePickerContent(
    tp: TimePickerState,
    onPick: (Int) -> Unit,
) {
    // The card's own padding is zeroed and 16dp added outside it, with 12dp between picker and
    // button.
    Column(
        modifier = Modifier.appCard(radius = 20, padding = 0).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every picker color comes from Palette; the selected time field uses gold at 25% alpha
        // behind ivory text.
        TimePicker(
            state = tp,
            colors = TimePickerDefaults.colors(
                selectorColor = Palette.gold,
                timeSelectorSelectedContainerColor = Palette.gold.copy(alpha = 0.25f),
                timeSelectorSelectedContentColor = Palette.ivory,
                timeSelectorUnselectedContainerColor = Palette.fill(0.06f),
                timeSelectorUnselectedContentColor = Palette.ivory,
                clockDialColor = Palette.fill(0.08f),
                clockDialSelectedContentColor = Palette.ink,
                clockDialUnselectedContentColor = Palette.ivory,
                periodSelectorBorderColor = Palette.fill(0.12f),
            ),
        )
        // The button label is English when LocalUser.isEnglish is true, Hebrew otherwise.
        val en = LocalUser.isEnglish
        // The click lambda is rebuilt only when onPick or tp changes, and it reads tp at click
        // time, so 14:05 reports 14 * 60 + 5 = 845.
        BizPrimaryButton(
            text = if (en) "OK" else "אישור",
            fullWidth = true,
            onClick = remember(onPick, tp) {
                { onPick(tp.hour * 60 + tp.minute) }
            },
        )
    }
}
