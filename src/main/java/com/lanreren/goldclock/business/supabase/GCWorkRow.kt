/*
 * GCWorkRow holds one work-session row with snake_case fields, and kotlinx.serialization reads and
 * writes it, passing timestamps through IsoInstantSerializer. The model getter turns a row into a
 * WorkSession, and of builds a row from one. recordName and rowID convert between the row id and
 * the "work_"-prefixed record name those two use.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.IsoInstantSerializer
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.model.WorkStatus
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Nullable and flag fields have defaults, so they may be absent when a row is decoded.
 */
@Serializable
data class GCWorkRow(
    val id: String,
    val business_id: String,
    val user_id: String,
    val display_name: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val start_time: Instant,
    @Serializable(with = IsoInstantSerializer::class) val end_time: Instant? = null,
    val worked_seconds: Int = 0,
    val status: String,
    @Serializable(with = IsoInstantSerializer::class) val segment_start: Instant? = null,
    val planned_shift_id: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val original_start: Instant? = null,
    @Serializable(with = IsoInstantSerializer::class) val original_end: Instant? = null,
    val edited: Boolean = false,
    @Serializable(with = IsoInstantSerializer::class) val updated_at: Instant? = null,
    val unplanned: Boolean? = null,
    val approval: String? = null
) {
    /**
     * An unknown status string falls back to WORKING, and a null display_name becomes an empty
     * string. Creator and last modifier both come from user_id. For example, id "abc" gives
     * recordName "work_abc".
     */
    val model: WorkSession
        get() = WorkSession(
            recordName = recordName(id),
            businessID = business_id,
            userRecordID = user_id,
            displayName = display_name ?: "",
            startTime = start_time,
            endTime = end_time,
            workedSeconds = worked_seconds,
            status = WorkStatus.entries.firstOrNull { it.raw == status } ?: WorkStatus.WORKING,
            segmentStart = segment_start,
            plannedShiftID = planned_shift_id,
            originalStart = original_start,
            originalEnd = original_end,
            edited = edited,
            creatorUserRecordName = user_id,
            lastModifiedUserRecordName = user_id,
            modificationDate = updated_at,
            unplanned = unplanned,
            approval = approval
        )

    companion object {
        // updated_at, unplanned and approval are left at their defaults, so the session's
        // modificationDate, unplanned and approval are not copied into the row.
        fun of(s: WorkSession) = GCWorkRow(
            id = rowID(s.recordName),
            business_id = s.businessID,
            user_id = s.userRecordID,
            display_name = s.displayName,
            start_time = s.startTime,
            end_time = s.endTime,
            worked_seconds = s.workedSeconds,
            status = s.status.raw,
            segment_start = s.segmentStart,
            planned_shift_id = s.plannedShiftID,
            original_start = s.originalStart,
            original_end = s.originalEnd,
            edited = s.edited
        )

        /** Row id ↔ the synced recordName ("work_<rowID>"). */
        fun recordName(rowID: String) = "work_$rowID"
        // The prefix is stripped only when present, and 5 is the length of "work_". So "work_abc"
        // gives "abc", "abc" stays "abc", and rowID(recordName(x)) returns x.
        fun rowID(recordName: String) =
            if (recordName.startsWith("work_")) recordName.substring(5) else recordName
    }
}
