/*
 * Makes the same bootstrapIfNeeded(true) request as the handle bootstrap job.
 */
package com.lanreren.goldclock.business.service

private suspend fun userDidChangeBootstrapJob() {
    BusinessSyncCoordinator.bootstrapIfNeeded(true)
}
