/*
 * Represents one business's weekly schedule as a serializable value, holding shifts by ID and
 * writing instants through IsoInstantSerializer. Its record name, also returned as id, comes from
 * the business ID and week key, so one business and week share one identity. The factory builds an
 * unpublished draft aligned to the business calendar's week.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.Serializable

/** A weekly schedule aggregating shifts. */
@Serializable
data class Schedule(
    val businessID: String,
    val businessName: String,
    val weekKey: String,
    @Serializable(with = IsoInstantSerializer::class) val weekStart: Instant,
    val status: ScheduleStatus,
    val publishCount: Int,
    @Serializable(with = IsoInstantSerializer::class) val publishedAt: Instant? = null,
    val note: String,
    val shiftIDs: List<String>,
    @Serializable(with = IsoInstantSerializer::class) val constraintsDeadline: Instant? = null,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val modificationDate: Instant? = null,
) {
    /**
     * Computed on each read, so a copy with a new businessID or weekKey gets a new name.
     */
    val recordName: String get() = RecordNames.schedule(businessID, weekKey)
    /** Equals [recordName]. */
    val id: String get() = recordName
    /**
     * Only status decides this; publishCount and publishedAt are not checked.
     */
    val isPublished: Boolean get() = status == ScheduleStatus.PUBLISHED

    companion object {
        /** Starts a fresh **draft** schedule for the week containing [weekStart]. */
        fun new(business: Business, weekStart: Instant): Schedule {
            val cal = business.calendar
            // Normalizing first makes any instant in the same week give the same weekStart and
            // weekKey.
            val start = cal.weekStart(weekStart)
            return Schedule(
                businessID = business.id,
                businessName = business.name,
                weekKey = cal.dayKey(start),
                weekStart = start,
                status = ScheduleStatus.DRAFT,
                publishCount = 0,
                publishedAt = null,
                note = "",
                shiftIDs = emptyList(),
                constraintsDeadline = null,
            )
        }
    }
}
