/*
 * Cancels the shift, and closes only if cancelling reports success.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift

suspend fun cancelShiftAndClose(vm: ManagerViewModel, shift: Shift, onClose: () -> Unit) {
    if (vm.cancelShift(shift)) onClose()
}
