/*
 * Suspending wrapper that hands the given membership to the hub view model's withdraw call.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.BusinessMembership

suspend fun withdrawMembership(hub: BusinessHubViewModel, membership: BusinessMembership) {
    hub.withdraw(membership)
}
