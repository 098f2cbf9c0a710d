/*
 * Makes the same coordinator bootstrap call as launchBootstrap, but visible module-wide.
 */
package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.service.BusinessSyncCoordinator

internal suspend fun refreshBootstrap() {
    BusinessSyncCoordinator.bootstrapAtLaunchIfUsed()
}
