package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.service.RequestService
import kotlin.jvm.internal.Ref

/**
 * A null member passes a null user record ID; the week is reloaded after resolving.
 */
private suspend fun ManagerViewModel.resolveReturnOk(
    result: Ref.ObjectRef<ShiftRequest>,
    request: ShiftRequest,
    member: BusinessMember?,
    who: String
) {
    result.element = RequestService.resolveReturn(
        request, business, member?.userRecordID, returnedBy = who
    )
    // Reloads only after resolveReturn succeeds, so a failure leaves state untouched.
    loadWeek()
}
