package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerDefaults
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard

/**
 * Implements a composable function type, so this sheet body can be passed wherever a composable ()
 * -> Unit is expected. A which of 0 targets startState, and any other value targets endState.
 */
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
            modifier = Modifier.appCard(20.dp, padding = 0.dp).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TimePicker(
                state = timePickerState,
                colors =
                    TimePickerDefaults.colors(
                        selectorColor = Palette.Gold,
                        timeSelectorSelectedContainerColor = Palette.Gold.copy(alpha = 0.25f),
                        timeSelectorSelectedContentColor = Palette.Ivory,
                        timeSelectorUnselectedContentColor = Palette.Ivory,
                        clockDialColor = Palette.fill(0.08f),
                        clockDialSelectedContentColor = Palette.Ink,
                        clockDialUnselectedContentColor = Palette.Ivory,
                    ),
            )
            // The picker's hour and minute are read only when OK is pressed, so nothing is written
            // while the user moves the dial.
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
