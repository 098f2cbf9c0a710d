package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.ShiftRequest

/**
 * Runs the conflict preview for an accept attempt, then publishes the
 * result and sets `accepting`. `accepting` is only set when the shift
 * could be resolved and the preview ran; a failed preview is reported
 * through `acceptCheckFailed`.
 */
internal suspend fun acceptRequestCheck(
    request: ShiftRequest,
    vm: EmployeeViewModel,
    checkingID: MutableState<String?>,
    acceptConflicts: MutableState<List<ScheduleConflict>>,
    acceptCheckFailed: MutableState<Boolean>,
    accepting: MutableState<ShiftRequest?>,
) {
    // Marks this request as under check; both exit paths clear it, so the indicator never stays
    // set after a return.
    checkingID.value = request.id
    val shift = vm.resolveShift(request.shiftID)
    if (shift == null) {
        checkingID.value = null
        vm.setError(BusinessError.NotFound)
        return
    }
    // An empty targetShiftID means nothing is excluded, so every existing shift counts toward
    // conflicts.
    val ignore = if (request.targetShiftID.isEmpty()) emptySet() else setOf(request.targetShiftID)
    val result = vm.conflictsPreview(shift, ignore)
    // A null preview counts as a failure, so conflicts fall back to an empty list and only the
    // failure flag tells the two apart.
    acceptConflicts.value = result ?: emptyList()
    acceptCheckFailed.value = result == null
    checkingID.value = null
    accepting.value = request
}

/** The conflicts of taking [request]'s shift, the shift given in return left out; null when the check fails. */
internal suspend fun EmployeeViewModel.conflictsForAccepting(request: ShiftRequest): List<ScheduleConflict>? =
    resolveShift(request.shiftID)?.let { conflictsPreview(it, if (request.targetShiftID.isEmpty()) emptySet() else setOf(request.targetShiftID)) }
