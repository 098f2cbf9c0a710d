/*
 * Suspending wrapper that asks the business sync coordinator to bootstrap, always passing true as
 * its flag.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.service.BusinessSyncCoordinator

suspend fun bootstrapSyncIfNeeded() {
    BusinessSyncCoordinator.bootstrapIfNeeded(true)
}
