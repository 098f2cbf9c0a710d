/*
 * Asks the coordinator to bootstrap through bootstrapIfNeeded, with the flag set to true.
 */
package com.lanreren.goldclock.business.service

private suspend fun handleBootstrapJob() {
    BusinessSyncCoordinator.bootstrapIfNeeded(true)
}
