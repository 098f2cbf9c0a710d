/*
 * Connects two minute values held in MutableState to ShiftEditorTimeRow. It reads them during
 * composition and passes back callbacks that write to the same states, so each edit recomposes the
 * row with the new minute.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class WorkSessionEditSheetTimeRow(
    private val startMinuteDelegate: MutableState<Int>,
    private val endMinuteDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(bizCard: ColumnScope) {
        val startMinute = startMinuteDelegate.value
        val endMinute = endMinuteDelegate.value
        // The callbacks store whatever minute the row reports; nothing here checks the range or
        // that the start comes before the end.
        val onStartChanged: (Int) -> Unit = {
            startMinuteDelegate.value = it
        }
        val onEndChanged: (Int) -> Unit = {
            endMinuteDelegate.value = it
        }
        ShiftEditorTimeRow(
            startMinute = startMinute,
            endMinute = endMinute,
            onStartChanged = onStartChanged,
            onEndChanged = onEndChanged,
        )
    }
}
