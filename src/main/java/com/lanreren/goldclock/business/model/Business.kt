package com.lanreren.goldclock.business.model

import java.time.Instant
import java.time.ZoneId
import kotlinx.serialization.Serializable

/**
 * 业务 —— 一个打卡地点，带工作地点与围栏配置。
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
    /** 工作地点纬度。0,0 视为尚未设定。 */
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    /** 工作地点展示名。 */
    val locationName: String = "",
    /** 围栏半径（米）。默认 150m。 */
    val geofenceRadius: Double = defaultGeofenceRadius,
    /** 围栏模式。 */
    @Serializable(with = GeofenceModeSerializer::class)
    val geofenceMode: GeofenceMode = GeofenceMode.OFF,
    /** 是否发送离开围栏提醒。 */
    val geofenceExitAlerts: Boolean = false,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val modificationDate: Instant? = null,
    /** 确定排班用的节律模板（ShiftSetupPlan 序列化 JSON）。 */
    val shiftPlanJSON: String? = null,
) {
    /** 业务的记录标识（= recordName）。 */
    val id: String get() = recordName

    /** 业务拥有者的参与者标识：优先创建者，缺省回退到负责人。 */
    val ownerUserRecordName: String get() = creatorUserRecordName ?: managerUserRecordID

    /** 该业务时区 + 配置的周起始日得到的日历。 */
    val calendar: BusinessCalendar get() = BusinessCalendar.of(timeZoneID, weekStartsOn)

    /** 是否已设定工作地点（0,0 视为未设定）。 */
    val hasWorkLocation: Boolean get() = latitude != 0.0 || longitude != 0.0

    /** 真实围栏是否生效 = 已设位置 && 模式非关 && 半径>0。 */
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
        /** 新建业务的默认围栏半径（米）。 */
        const val defaultGeofenceRadius: Double = 150.0

        /** 以默认配置新建业务，拥有者同时作为负责人。 */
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

    /** 节律模板已解码（无模板时为 null）。 */
    val shiftPlan: ShiftSetupPlan?
        get() = shiftPlanJSON?.let { ShiftSetupPlan.fromJson(it) }
}
