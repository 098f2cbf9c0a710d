/*
 * Draws a gold "Close" text that, when tapped, calls closeJobsScreen straight away with everything
 * captured in the constructor. The Double and Boolean fields are fixed when the instance is built,
 * so a new instance is needed to pass changed values. The MutableState and SnapshotStateList
 * fields are shared references, so closeJobsScreen sees their contents at the moment of the tap.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.StoredProfile

private class JobsScreenCloseButton(
    private val state: ClockState,
    private val newValid: Boolean,
    private val newWage: Double,
    private val newSalary: Double,
    private val newMonthlyHours: Double,
    private val newDailyHours: Double,
    private val vm: EarningsViewModel,
    private val onClose: () -> Unit,
    private val editable: SnapshotStateList<StoredProfile>,
    private val showAddForm: MutableState<Boolean>,
    private val newMonthly: MutableState<Boolean>,
    private val newName: MutableState<String>,
    private val localActiveId: MutableState<String>,
) {
    /**
     * As an operator invoke, an instance is drawn by calling it like a function, for example
     * JobsScreenCloseButton(...)().
     */
    @Composable
    operator fun invoke() {
        Text(
            state.s("סגור", "Close"),
            color = Palette.gold,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            modifier = Modifier.clickable {
                // This runs at once, with no pause, unlike closeJobsScreenDelayed, and it passes
                // the arguments in the same order.
                closeJobsScreen(
                    newValid,
                    editable,
                    vm,
                    state,
                    onClose,
                    showAddForm,
                    newWage,
                    newSalary,
                    newMonthlyHours,
                    newDailyHours,
                    newMonthly,
                    newName,
                    localActiveId
                )
            },
        )
    }
}
