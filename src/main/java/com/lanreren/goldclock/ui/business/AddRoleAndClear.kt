/*
 * Adds the trimmed typed role through the view model; only when that succeeds does it clear the
 * input and show a message.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.clock.ClockState

internal suspend fun addRoleAndClear(vm: ManagerViewModel, state: ClockState, newRoleDelegate: MutableState<String>) {
    if (vm.addRole(newRoleDelegate.value.trim().toString())) {
        newRoleDelegate.value =  "" 
        vm.show(state.s( "התפקיד נוסף" ,  "Role added" ))
    }
}
