package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import kotlinx.coroutines.CoroutineScope

// Coroutine block that returns the shift and closes the sheet on success.
internal fun returnShiftAction(
    vm: EmployeeViewModel,
    shift: Shift,
    onClose: () -> Unit
): suspend CoroutineScope.() -> Unit = {
    if (vm.returnShift(shift)) {
        // When returnShift returns false the sheet is left open and nothing else happens here.
        onClose()
    }
}
