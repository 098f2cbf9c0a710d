/*
 * Sealed set of prompt states for a geofence check: WarnOutside and Blocked carry distance and
 * radius, while LocationUnavailable carries a denied flag and a canStartAnyway flag.
 */
package com.lanreren.goldclock.business.service

sealed class GeofencePrompt {
    /**
     * Only WarnOutside and LocationUnavailable carry a nullable planned shift ID; Blocked has
     * none.
     */
    data class WarnOutside(
        val distance: Double, val radius: Double,
        val businessName: String, val plannedShiftID: String?,
    ) : GeofencePrompt()
    data class Blocked(val distance: Double, val radius: Double, val businessName: String) : GeofencePrompt()
    data class LocationUnavailable(
        val businessName: String, val denied: Boolean,
        val plannedShiftID: String?, val canStartAnyway: Boolean,
    ) : GeofencePrompt()
}
