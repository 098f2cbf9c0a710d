/*
 * Private wrapper forwarding old and t to the view model's renameRole.
 */
package com.lanreren.goldclock.ui.business

private suspend fun renameRole(vm: ManagerViewModel, old: String, t: String) {
    vm.renameRole(
        old,
        t
    )
}
