/*
 * Models a business's reusable shift pattern as minutes within a day, with a break, role
 * requirements and a sort order. It derives whether the shift crosses midnight and how long it
 * lasts, and its factory builds new templates.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ShiftTemplate(
    val recordName: String,
    val businessID: String,
    val name: String,
    val startMinuteOfDay: Int,
    val endMinuteOfDay: Int,
    val breakMinutes: Int,
    val requirements: List<RoleRequirement>,
    val note: String,
    val sortOrder: Int,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val modificationDate: Instant? = null,
) {
    val id: String get() = recordName

    /** True when the shift ends at or before its start time, i.e. crosses midnight. */
    val isOvernight: Boolean get() = endMinuteOfDay <= startMinuteOfDay

    /**
     * Wraps past midnight: start 1320 and end 360 give 1440 - 1320 + 360 = 480. Equal start and
     * end gives a full 1440. Break minutes are not subtracted.
     */
    val durationMinutes: Int
        get() = if (isOvernight) 1440 - startMinuteOfDay + endMinuteOfDay
        else endMinuteOfDay - startMinuteOfDay

    companion object {
        /**
         * A null break falls back to the business default, but an explicit 0 is kept.
         */
        fun new(
            business: Business,
            name: String,
            startMinuteOfDay: Int,
            endMinuteOfDay: Int,
            breakMinutes: Int? = null,
            requirements: List<RoleRequirement>,
            note: String = "",
            sortOrder: Int = 0,
        ): ShiftTemplate = ShiftTemplate(
            recordName = RecordNames.template(),
            businessID = business.id,
            name = name,
            startMinuteOfDay = startMinuteOfDay,
            endMinuteOfDay = endMinuteOfDay,
            breakMinutes = breakMinutes ?: business.defaultBreakMinutes,
            requirements = requirements,
            note = note,
            sortOrder = sortOrder,
        )
    }
}
