package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.IsoInstantSerializer
import com.lanreren.goldclock.business.model.TimeRange
import kotlinx.serialization.Serializable
import java.time.Instant

/**
 * Property names match the table's snake_case columns, which is why they break Kotlin naming.
 */
@Serializable
data class GCAvailabilityRow(
    val business_id: String,
    val week_key: String,
    val user_id: String,
    val display_name: String? = null,
    val unavailable_day_keys: List<String> = emptyList(),
    val unavailable_ranges: List<TimeRange>? = null,
    val preferred_day_keys: List<String> = emptyList(),
    val max_shifts_wanted: Int? = null,
    val note: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val updated_at: Instant? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val client_saved_at: Instant? = null,
) {

    companion object {
        /**
         * updated_at is left null here, and client_saved_at is stamped with the current time at
         * each call, so rows built from the same model differ.
         */
        fun of(a: Availability): GCAvailabilityRow = GCAvailabilityRow(
            business_id = a.businessID,
            week_key = a.weekKey,
            user_id = a.userRecordID,
            display_name = a.displayName,
            unavailable_day_keys = a.unavailableDayKeys,
            unavailable_ranges = a.unavailableRanges,
            preferred_day_keys = a.preferredDayKeys,
            max_shifts_wanted = a.maxShiftsWanted,
            note = a.note,
            client_saved_at = Instant.now(),
        )
    }

    /**
     * Nulls map to defaults: empty name and note, no ranges, zero max shifts. A row with no
     * updated_at gets the current time as updatedAt but keeps modificationDate null, so it still
     * reads as never synced. Creator and last modifier both take user_id.
     */
    val model: Availability get() = Availability(
        businessID = business_id,
        weekKey = week_key,
        userRecordID = user_id,
        displayName = display_name ?: "",
        unavailableDayKeys = unavailable_day_keys,
        unavailableRanges = unavailable_ranges ?: emptyList(),
        preferredDayKeys = preferred_day_keys,
        maxShiftsWanted = max_shifts_wanted ?: 0,
        note = note ?: "",
        updatedAt = updated_at ?: Instant.now(),
        creatorUserRecordName = user_id,
        lastModifiedUserRecordName = user_id,
        modificationDate = updated_at,
    )
}
