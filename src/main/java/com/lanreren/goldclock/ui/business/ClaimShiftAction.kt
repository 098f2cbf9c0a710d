package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import kotlinx.coroutines.CoroutineScope

// Coroutine block that claims the shift for the role and closes the sheet on success.
private fun claimShiftAction(
    vm: EmployeeViewModel,
    shift: Shift,
    role: String,
    onClose: () -> Unit
): suspend CoroutineScope.() -> Unit = {
    if (vm.claim(shift, role)) {
        // The sheet stays open when claim returns false, so the user can pick another role or
        // retry.
        onClose()
    }
}
