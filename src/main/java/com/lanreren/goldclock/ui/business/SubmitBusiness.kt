/*
 * Suspends until the hub's createBusiness call returns, so callers need a coroutine.
 */
package com.lanreren.goldclock.ui.business

internal suspend fun submitBusiness(hub: BusinessHubViewModel) {
    hub.createBusiness()
}
