package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.service.RequestService
import kotlin.jvm.internal.Ref

/**
 * Stores the request returned by RequestService.reject in result; the note is forwarded unchanged.
 */
private suspend fun ManagerViewModel.rejectRequestOk(
    result: Ref.ObjectRef<ShiftRequest>,
    request: ShiftRequest,
    note: String
) {
    result.element = RequestService.reject(request, business, note = note)
}
