/*
 * Deletes the draft shift, and closes only if deleting reports success.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift

suspend fun deleteDraftAndClose(vm: ManagerViewModel, shift: Shift, onClose: () -> Unit) {
    if (vm.deleteDraft(shift)) onClose()
}
