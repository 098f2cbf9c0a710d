/*
 * Converts between the serialized database row for a shift and the `Shift` model. `model` builds a
 * `Shift` from the row, taking the creator and fallback modifier from the given `Business` and
 * attaching the assignments passed in. `of` goes the other way, recovering `week_key` from the
 * shift's `scheduleID` through `weekKey`. Nullable text columns are read as empty strings, and
 * some are turned back into null on write.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.IsoInstantSerializer
import com.lanreren.goldclock.business.model.RecordNames
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftChangeKind
import com.lanreren.goldclock.business.model.ShiftStatus
import java.time.Instant
import kotlinx.serialization.Serializable

/** A stored shift row. `scheduleID` is rebuilt from `business_id` and `week_key`. */
@Serializable
data class GCShiftRow(
    val id: String,
    val business_id: String,
    val week_key: String,
    val day_key: String,
    @Serializable(with = IsoInstantSerializer::class) val start_time: Instant,
    @Serializable(with = IsoInstantSerializer::class) val end_time: Instant,
    val break_minutes: Int = 0,
    val note: String? = null,
    val status: String,
    val label: String? = null,
    val required: List<RoleRequirement>? = null,
    val last_change_kind: String? = null,
    val last_change_target_user_id: String? = null,
    val last_change_actor_name: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val last_change_at: Instant? = null,
    val last_change_by: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val updated_at: Instant? = null,
    @Serializable(with = IsoInstantSerializer::class) val reinforcement_from: Instant? = null,
    val reinforcement_required: List<RoleRequirement>? = null,
) {
    /**
     * An unknown `status` string falls back to DRAFT. `lastChangeAt` tries `last_change_at`, then
     * `updated_at`, then `start_time`, so it is never null. The creator is always the business
     * owner, and the owner also stands in as last modifier when `last_change_by` is null.
     */
    fun model(business: Business, assignments: List<Assignment> = emptyList()): Shift =
        Shift(
            recordName = id,
            businessID = business_id,
            scheduleID = RecordNames.schedule(business_id, week_key),
            dayKey = day_key,
            startTime = start_time,
            endTime = end_time,
            breakMinutes = break_minutes,
            note = note ?: "",
            status = ShiftStatus.entries.firstOrNull { it.raw == status } ?: ShiftStatus.DRAFT,
            requirements = required.orEmpty(),
            assignments = assignments,
            lastChangeKind = ShiftChangeKind.of(last_change_kind ?: ""),
            lastChangeTargetUserID = last_change_target_user_id ?: "",
            lastChangeActorName = last_change_actor_name ?: "",
            lastChangeAt = last_change_at ?: updated_at ?: start_time,
            creatorUserRecordName = business.ownerUserRecordName,
            lastModifiedUserRecordName = last_change_by ?: business.ownerUserRecordName,
            modificationDate = updated_at,
            label = label,
            reinforcementFrom = reinforcement_from,
            reinforcementRequired = reinforcement_required,
        )

    companion object {
        /** Takes the part of `scheduleID` after the last '_', or the day key if there is none. */
        fun weekKey(shift: Shift): String {
            // `lastIndexOf` is used, so a business id that itself contains '_' leaves only the
            // last segment as the week key.
            val idx = shift.scheduleID.lastIndexOf('_')
            // For example, "biz_w12" gives "w12" and "biz" gives the day key. A trailing '_' gives
            // an empty string.
            return if (idx < 0) shift.dayKey else shift.scheduleID.substring(idx + 1)
        }

        // `last_change_by` and `updated_at` are not set here, so they keep their null defaults.
        // The `ifEmpty { null }` calls turn `model`'s empty-string defaults back into null, but
        // `note` is written as is, so an empty note is stored as "".
        fun of(shift: Shift): GCShiftRow = GCShiftRow(
            id = shift.id,
            business_id = shift.businessID,
            week_key = weekKey(shift),
            day_key = shift.dayKey,
            start_time = shift.startTime,
            end_time = shift.endTime,
            break_minutes = shift.breakMinutes,
            note = shift.note,
            status = shift.status.raw,
            label = shift.label,
            required = shift.requirements,
            last_change_kind = shift.lastChangeKind.raw,
            last_change_target_user_id = shift.lastChangeTargetUserID.ifEmpty { null },
            last_change_actor_name = shift.lastChangeActorName.ifEmpty { null },
            last_change_at = shift.lastChangeAt,
            reinforcement_from = shift.reinforcementFrom,
            reinforcement_required = shift.reinforcementRequired,
        )
    }
}
