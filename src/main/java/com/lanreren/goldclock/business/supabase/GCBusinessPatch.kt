/*
 * Converts the app's Business model into a kotlinx-serializable payload whose snake_case property
 * names serve directly as the encoded keys. Callers build it through the companion factory rather
 * than filling fields by hand, so the mapping from model properties to columns lives in one place.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.Business
import kotlinx.serialization.Serializable

/** Update payload for a business row; every field is optional. Built from a [Business] via [of]. */
@Serializable
data class GCBusinessPatch(
    val name: String? = null,
    val category: String? = null,
    val city: String? = null,
    val roles: List<String>? = null,
    val time_zone: String? = null,
    val week_starts_on: Int? = null,
    val max_weekly_hours: Double? = null,
    val min_rest_hours: Double? = null,
    val unclaim_cutoff_hours: Double? = null,
    val default_break_minutes: Int? = null,
    val reminder_minutes_default: Int? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val location_name: String? = null,
    val geofence_radius: Double? = null,
    val geofence_mode: Int? = null,
    val geofence_exit_alerts: Boolean? = null,
    val shift_plan: String? = null,
) {
    companion object {
        /**
         * Copies every property of the model, so the patch describes the whole business rather
         * than only changed fields. Renamed mappings: timeZoneID goes to time_zone and
         * shiftPlanJSON to shift_plan, while geofenceMode is reduced to its raw Int so it encodes
         * as a plain number.
         */
        fun of(b: Business): GCBusinessPatch = GCBusinessPatch(
            name = b.name, category = b.category, city = b.city, roles = b.roles,
            time_zone = b.timeZoneID, week_starts_on = b.weekStartsOn,
            max_weekly_hours = b.maxWeeklyHours, min_rest_hours = b.minRestHours,
            unclaim_cutoff_hours = b.unclaimCutoffHours,
            default_break_minutes = b.defaultBreakMinutes,
            reminder_minutes_default = b.reminderMinutesDefault,
            latitude = b.latitude, longitude = b.longitude,
            location_name = b.locationName, geofence_radius = b.geofenceRadius,
            geofence_mode = b.geofenceMode.raw,
            geofence_exit_alerts = b.geofenceExitAlerts,
            shift_plan = b.shiftPlanJSON,
        )
    }
}
