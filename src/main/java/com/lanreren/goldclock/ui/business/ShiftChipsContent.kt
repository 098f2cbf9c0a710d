/*
 * Renders a set of labelled chips summarising one shift inside a flow row: planned hours always,
 * then optional break, overnight and timing chips. Each label is built from the shift's fields and
 * given to the clock state as a Hebrew and an English pair. Content extends FlowRowScope, so it
 * can only be called from inside a FlowRow's content lambda.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

internal class ShiftChipsContent(
    private val shift: Shift,
    private val en: Boolean,
    private val state: ClockState,
) {
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        BizChip(DurationFormat.hours(shift.plannedHours, en), Palette.ivory.copy(0.8f), icon = Icons.Default.Schedule)
        // A zero or negative break length shows no break chip.
        if (shift.breakMinutes > 0) {
            BizChip(
                state.s("הפסקה ${shift.breakMinutes} דק׳", "${shift.breakMinutes} min break"),
                Palette.ivory.copy(0.8f),
                icon = Icons.Default.Coffee,
            )
        }
        if (shift.isOvernight) {
            BizChip(
                state.s("מסתיים למחרת", "Ends next day"),
                Palette.bronze,
                icon = Icons.Default.NightsStay,
            )
        }
        // Past is checked first, so an ended shift never also shows as in progress, and a shift
        // that has not started gets no timing chip.
        if (shift.isPast) {
            BizChip(
                state.s("הסתיימה", "Ended"),
                Palette.ivory.copy(0.6f),
                icon = Icons.Default.CheckCircle,
            )
        } else if (shift.hasStarted) {
            BizChip(
                state.s("מתקיימת עכשיו", "In progress"),
                Palette.ok,
                icon = Icons.Default.PlayArrow,
            )
        }
    }
}
