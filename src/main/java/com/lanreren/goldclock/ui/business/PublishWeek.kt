/*
 * Calls the view model's publish step from a suspending context and does nothing else.
 */
package com.lanreren.goldclock.ui.business

private suspend fun publishWeek(vm: ManagerViewModel) {
  vm.publish()
}
