package com.lanreren.goldclock.business.model

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * Business — a clock-in place, with a work location and geofence settings.
 */
@Serializable
data class Business(
    val recordName: String,
    val name: String,
    val category: String,
    val city: String,
    val managerUserRecordID: String,
    val roles: List<String>,
    val timeZoneID: String,
    val weekStartsOn: Int,
    val maxWeeklyHours: Double,
    val minRestHours: Double,
    val unclaimCutoffHours: Double,
    val defaultBreakMinutes: Int,
    val reminderMinutesDefault: Int,
    val isActive: Boolean,
    @Serializable(with = IsoInstantSerializer::class)
    val createdAt: Instant,
    /** Work location latitude. 0,0 counts as not yet set. */
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    /** Display name of the work location. */
    val locationName: String = "",
    /** Geofence radius (meters). Default 150m. */
    val geofenceRadius: Double = defaultGeofenceRadius,
    /** Geofence mode. */
    @Serializable(with = GeofenceModeSerializer::class)
    val geofenceMode: GeofenceMode = GeofenceMode.OFF,
    /** Whether to send alerts on leaving the geofence. */
    val geofenceExitAlerts: Boolean = false,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val modificationDate: Instant? = null,
    /** The rhythm template used to lay out the schedule (ShiftSetupPlan serialized as JSON). */
    val shiftPlanJSON: String? = null,
) {
    /** The business's record identifier (= recordName). */
    val id: String get() = recordName

    /** The business owner's participant ID: the creator first, falling back to the manager. */
    val ownerUserRecordName: String get() = creatorUserRecordName ?: managerUserRecordID

    /** The calendar given by this business's time zone + the configured first day of the week. */
    val calendar: BusinessCalendar get() = BusinessCalendar.of(timeZoneID, weekStartsOn)

    /** Whether a work location has been set (0,0 counts as not set). */
    val hasWorkLocation: Boolean get() = latitude != 0.0 || longitude != 0.0

    /** Whether a real geofence is in effect = location set && mode not off && radius>0. */
    val geofenceActive: Boolean
        get() = hasWorkLocation && geofenceMode != GeofenceMode.OFF && geofenceRadius > 0

    /**
     * Factory defaults: maxWeeklyHours 0.0, minRestHours 8.0, unclaimCutoffHours 24.0 and
     * reminderMinutesDefault 60. The geofence starts OFF with no location set, so geofenceActive
     * stays false until both latitude/longitude and a mode are configured. The time zone defaults
     * to the device's system zone at creation time, so the same call yields different businesses
     * on differently configured devices. The creator is stored only as managerUserRecordID, while
     * creatorUserRecordName is left null, so ownerUserRecordName falls back to the manager.
     * shiftPlan re-decodes shiftPlanJSON on every access; cache the result in hot paths. A point
     * exactly at latitude 0, longitude 0 cannot be chosen as a work location.
     */
    companion object {
        /** Default geofence radius (meters) for a newly created business. */
        const val defaultGeofenceRadius: Double = 150.0

        /** Creates a business with the default settings; the owner also serves as the manager. */
        fun new(
            name: String, category: String, city: String, roles: List<String>,
            ownerUserRecordName: String,
            timeZoneID: String = ZoneId.systemDefault().id, weekStartsOn: Int = 1,
        ): Business = Business(
            recordName = RecordNames.business(),
            name = name, category = category, city = city,
            managerUserRecordID = ownerUserRecordName,
            roles = roles, timeZoneID = timeZoneID, weekStartsOn = weekStartsOn,
            maxWeeklyHours = 0.0, minRestHours = 8.0, unclaimCutoffHours = 24.0,
            defaultBreakMinutes = 0, reminderMinutesDefault = 60,
            isActive = true, createdAt = Instant.now(),
            geofenceRadius = defaultGeofenceRadius, geofenceMode = GeofenceMode.OFF, geofenceExitAlerts = false,
        )
    }

    /** The rhythm template, decoded (null when there is no template). */
    val shiftPlan: ShiftSetupPlan?
        get() = shiftPlanJSON?.let { ShiftSetupPlan.fromJson(it) }
}
