/*
 * Invoking rejects the bound shift request with the note state's value, read at call time rather
 * than at construction, so later edits apply.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.model.ShiftRequest

class RejectRequestAction(
    private val model: ManagerViewModel,
    private val request: ShiftRequest,
    private val rejectNote: MutableState<String>
) {
    suspend operator fun invoke() {
        model.rejectRequest(request, rejectNote.value)
    }
}
