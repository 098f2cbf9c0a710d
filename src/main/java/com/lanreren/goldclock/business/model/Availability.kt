/*
 * Holds one user's availability for one business week and is serialized with its Instant fields
 * through IsoInstantSerializer. Its record name, built from the business, week and user IDs, also
 * serves as its id, and it reports whether a shift clashes with blocked days or time ranges.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Availability(
    val businessID: String,
    val weekKey: String,
    val userRecordID: String,
    val displayName: String,
    val unavailableDayKeys: List<String>,
    val unavailableRanges: List<TimeRange>,
    val preferredDayKeys: List<String>,
    val maxShiftsWanted: Int,
    val note: String,
    @Serializable(with = IsoInstantSerializer::class) val updatedAt: Instant,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val modificationDate: Instant? = null,
) {
    val recordName: String get() = RecordNames.availability(businessID, weekKey, userRecordID)
    val id: String get() = recordName

    /**
     * A shift is unavailable if its day key is listed or any blocked range overlaps it; preferred
     * days and maxShiftsWanted play no part.
     */
    fun isUnavailable(shift: Shift): Boolean =
        shift.dayKey in unavailableDayKeys ||
            unavailableRanges.any { it.overlaps(shift.startTime, shift.endTime) }

    /**
     * Checks only the user-entered fields, so a value fresh from new() counts as empty.
     */
    val isEmpty: Boolean
        get() = unavailableDayKeys.isEmpty() && unavailableRanges.isEmpty() &&
            preferredDayKeys.isEmpty() && maxShiftsWanted == 0 && note.isEmpty()

    companion object {
        // updatedAt is set to the creation time, and the optional audit fields stay null.
        fun new(business: Business, weekKey: String, userRecordID: String, displayName: String) = Availability(
            businessID = business.id, weekKey = weekKey,
            userRecordID = userRecordID, displayName = displayName,
            unavailableDayKeys = emptyList(), unavailableRanges = emptyList(),
            preferredDayKeys = emptyList(), maxShiftsWanted = 0, note = "",
            updatedAt = Instant.now(),
        )
    }
}
