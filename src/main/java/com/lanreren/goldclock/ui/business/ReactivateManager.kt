/*
 * Suspends on the view model's reactivate call; nothing is returned or checked.
 */
package com.lanreren.goldclock.ui.business

internal suspend fun reopenBusiness(vm: ManagerViewModel) {
    vm.reactivate()
}
