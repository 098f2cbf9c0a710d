/*
 * Delegates straight to the coordinator's performBootstrap, rather than going through
 * bootstrapIfNeeded.
 */
package com.lanreren.goldclock.business.service

private suspend fun bootstrapJob() {
    BusinessSyncCoordinator.performBootstrap()
}
