/*
 * After a short pause, selects the opened business as the current app role, then posts creation
 * feedback and any pending destination into the hub's state.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.clock.ClockState

import kotlinx.coroutines.delay

internal suspend fun openBusinessAfterDelay(
    open: OwnedOpen,
    hub: BusinessHubViewModel,
    state: ClockState,
) {
    // Suspends 450 ms first, and cancelling the calling coroutine here skips all later steps.
    delay(450)
    AppRoleStore.shared.select(open.businessID)
    if (open.justCreated) {
        hub.set { it.copy(justCreatedBusinessID = open.businessID) }
        hub.show(state.s("העסק נוצר 🎉", "Business created 🎉"))
    }
    open.destination?.let { d -> hub.set { it.copy(pendingDestination = d) } }
}
