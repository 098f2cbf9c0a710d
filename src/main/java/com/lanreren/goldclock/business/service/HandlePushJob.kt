/*
 * Reacts to a push for one membership with a full, non-light refresh first, then loads the pushed
 * week.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.BusinessMembership

private suspend fun handlePushJob(
    membership: BusinessMembership,
    push: BusinessPush
) {
    BusinessSyncCoordinator.refresh(given = membership, light = false)
    BusinessSyncCoordinator.loadPushedWeekIfNeeded(push, membership)
}
