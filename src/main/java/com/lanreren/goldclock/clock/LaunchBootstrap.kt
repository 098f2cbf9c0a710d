/*
 * Delegates privately to the coordinator's bootstrapAtLaunchIfUsed, suspending until it returns.
 */
package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.service.BusinessSyncCoordinator

private suspend fun launchBootstrap() { BusinessSyncCoordinator.bootstrapAtLaunchIfUsed() }
