/*
 * Suspending entry point that lets UI code start the coordinator's business sync bootstrap.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.service.BusinessSyncCoordinator

internal suspend fun bootstrapBusinessSync() {
    BusinessSyncCoordinator.bootstrapIfNeeded()
}
