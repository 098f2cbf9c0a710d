/*
 * Converts between a schedules table row and the Schedule domain model. Fields match the column
 * names, and Instant columns are encoded through IsoInstantSerializer. model() reads a row into a
 * Schedule, filling what the row lacks from the Business. The companion's of() writes a Schedule
 * back into a row.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.IsoInstantSerializer
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.ScheduleStatus
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class GCScheduleRow(
    val business_id: String,
    val week_key: String,
    val week_start: String,
    val status: String,
    val publish_count: Int = 0,
    @Serializable(with = IsoInstantSerializer::class)
    val published_at: Instant? = null,
    val note: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val constraints_deadline: Instant? = null,
    val last_change_kind: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val updated_at: Instant? = null,
) {
    /**
     * shiftIDs are not columns of this row, so the caller supplies them; they default to an empty
     * list.
     */
    fun model(business: Business, shiftIDs: List<String> = emptyList()): Schedule {
        // The start instant is recomputed from week_key by the business calendar instead of being
        // parsed from week_start. If the calendar returns null, the current time is used.
        val start = business.calendar.weekStart(week_key) ?: Instant.now()
        return Schedule(
            businessID = business_id,
            businessName = business.name,
            weekKey = week_key,
            weekStart = start,
            status = ScheduleStatus.entries.firstOrNull { it.raw == status } ?: ScheduleStatus.DRAFT,
            publishCount = publish_count,
            publishedAt = published_at,
            note = note.orEmpty(),
            shiftIDs = shiftIDs,
            constraintsDeadline = constraints_deadline,
            creatorUserRecordName = business.ownerUserRecordName,
            lastModifiedUserRecordName = business.ownerUserRecordName,
            modificationDate = updated_at,
        )
    }

    companion object {
        /**
         * Leaves last_change_kind and updated_at null. week_start comes from the caller's
         * weekStartDay string and is not derived from the schedule.
         */
        fun of(schedule: Schedule, weekStartDay: String) = GCScheduleRow(
            business_id = schedule.businessID,
            week_key = schedule.weekKey,
            week_start = weekStartDay,
            status = schedule.status.raw,
            publish_count = schedule.publishCount,
            published_at = schedule.publishedAt,
            note = schedule.note,
            constraints_deadline = schedule.constraintsDeadline,
        )
    }
}
