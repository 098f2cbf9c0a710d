package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift

/** Claims the first reinforcement role on the shift and closes the sheet on success. */
private class ShiftClaimReinforcement(
    private val vm: EmployeeViewModel,
    private val shift: Shift,
    private val reinforceRoles: List<String>,
    private val onClose: () -> Unit,
) {
    suspend operator fun invoke() {
        // first() throws on an empty role list. The sheet closes only when the claim returns true.
        if (vm.claimReinforcement(shift, reinforceRoles.first())) onClose()
    }
}
