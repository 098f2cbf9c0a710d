package com.lanreren.goldclock.ui.business

/**
 * Suspends until the view model finishes reactivating.
 */
private suspend fun reactivateManager(vm: ManagerViewModel) {
    vm.reactivate()
}
