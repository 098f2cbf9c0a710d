/*
 * Suspends for a short fixed pause and then hands every argument, unchanged and in the same order,
 * to closeJobsScreen. It must be called from a coroutine, and because delay is cancellable,
 * cancelling that coroutine during the wait stops closeJobsScreen from running at all.
 */
package com.lanreren.goldclock.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.StoredProfile

import kotlinx.coroutines.delay

/** Waits 280 ms, then runs [closeJobsScreen]. */
private suspend fun closeJobsScreenDelayed(
    newValid: Boolean,
    editable: SnapshotStateList<StoredProfile>,
    vm: EarningsViewModel,
    state: ClockState,
    onClose: () -> Unit,
    showAddForm: MutableState<Boolean>,
    newWage: Double,
    newSalary: Double,
    newMonthlyHours: Double,
    newDailyHours: Double,
    newMonthly: MutableState<Boolean>,
    newName: MutableState<String>,
    localActiveId: MutableState<String>,
) {
    delay(280L)
    // Plain values such as newValid and newWage are the ones captured at call time, while the
    // MutableState and list arguments are read with whatever they hold after the pause.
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
}
