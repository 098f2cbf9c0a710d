package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.model.IsoInstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Serializable wire row for a business, using the column names as
 * field names. [model] converts it into the domain [Business].
 */
@Serializable
public data class GCBusinessRow(
    val id: String,
    val owner_id: String,
    val name: String,
    val category: String? = null,
    val city: String? = null,
    val roles: List<String> = emptyList(),
    val time_zone: String,
    val week_starts_on: Int,
    val max_weekly_hours: Double? = null,
    val min_rest_hours: Double? = null,
    val unclaim_cutoff_hours: Double = 24.0,
    val default_break_minutes: Int = 0,
    val reminder_minutes_default: Int = 60,
    val is_active: Boolean = true,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val location_name: String? = null,
    val geofence_radius: Double? = null,
    /** Raw int, mapped through `GeofenceMode.of`. */
    val geofence_mode: Int = 0,
    val geofence_exit_alerts: Boolean = false,
    val shift_plan: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val created_at: Instant? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val updated_at: Instant? = null,
) {
    /** Converts the wire row into the domain model, defaulting null
     *  columns instead of failing. */
    public val model: Business
        get() = Business(
            recordName = id,
            name = name,
            category = category ?: "",
            city = city ?: "",
            managerUserRecordID = owner_id,
            roles = roles,
            timeZoneID = time_zone,
            weekStartsOn = week_starts_on,
            maxWeeklyHours = max_weekly_hours ?: 0.0,
            minRestHours = min_rest_hours ?: 0.0,
            shiftPlanJSON = shift_plan,
            unclaimCutoffHours = unclaim_cutoff_hours,
            defaultBreakMinutes = default_break_minutes,
            reminderMinutesDefault = reminder_minutes_default,
            isActive = is_active,
            createdAt = created_at ?: Instant.now(),
            // Null geofence fields default to zero / empty values.
            latitude = latitude ?: 0.0,
            longitude = longitude ?: 0.0,
            locationName = location_name ?: "",
            geofenceRadius = geofence_radius ?: 0.0,
            geofenceMode = GeofenceMode.of(geofence_mode),
            geofenceExitAlerts = geofence_exit_alerts,
            creatorUserRecordName = owner_id,
            modificationDate = updated_at,
        )
}
