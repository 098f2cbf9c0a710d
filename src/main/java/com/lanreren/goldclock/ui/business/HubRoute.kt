package com.lanreren.goldclock.ui.business

/**
 * Drilldown targets inside the business hub,
 * kept as plain state in the hub's path.
 */
sealed class HubRoute {
    /** Join a team with an invite code. */
    object JoinBusiness : HubRoute()

    /** Start a new team. */
    object CreateBusiness : HubRoute()
    /**
     * Carries only the business id, so equal ids compare equal as path entries.
     */
    data class Manager(val businessID: String) : HubRoute()
    /**
     * Same as Manager, and equal ids give equal routes.
     */
    data class Employee(val businessID: String) : HubRoute()
}
