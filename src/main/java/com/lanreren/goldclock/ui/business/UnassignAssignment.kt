/*
 * Removes the assignment's user from the shift, then clears the busy-user marker.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.Shift

suspend fun unassignAssignment(
    vm: ManagerViewModel,
    a: Assignment,
    shift: Shift,
    busyUserId: MutableState<String?>
) {
    vm.unassign(a.userID, shift)
    // This runs only after unassign returns, so if that call throws, the marker stays set.
    busyUserId.value = null
}
