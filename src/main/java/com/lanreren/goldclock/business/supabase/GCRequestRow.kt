/*
 * Converts a stored shift-request row, with snake_case fields and ISO instant timestamps, into the
 * app's ShiftRequest model. Display names that the row does not hold are passed in by the caller,
 * and values that are missing or unrecognized fall back to defaults.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.IsoInstantSerializer
import com.lanreren.goldclock.business.model.RequestStage
import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.model.RequestType
import com.lanreren.goldclock.business.model.ShiftRequest
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Property names match the row's keys exactly, so no renaming is needed; only id, business_id,
 * type, requester_id and status are required.
 */
@Serializable
data class GCRequestRow(
    val id: String,
    val business_id: String,
    val type: String,
    val shift_id: String? = null,
    val role: String? = null,
    val requester_id: String,
    val target_user_id: String? = null,
    val target_shift_id: String? = null,
    val target_accepted: Boolean? = null,
    val status: String,
    val stage: String = "none",
    val manager_note: String? = null,
    @Serializable(IsoInstantSerializer::class)
    val created_at: Instant? = null,
    @Serializable(IsoInstantSerializer::class)
    val resolved_at: Instant? = null,
    @Serializable(IsoInstantSerializer::class)
    val expires_at: Instant? = null,
) {
    /**
     * Creator and last modifier are both set to the requester. When created_at is missing,
     * createdAt becomes the current time; when expires_at is missing, expiresAt is now plus 86400
     * seconds, so two calls can give different results. modificationDate prefers resolved_at, then
     * created_at, and is null when both are null.
     */
    fun model(businessName: String = "", requesterName: String = "", targetName: String = "") =
        ShiftRequest(
            recordName = id,
            businessID = business_id,
            businessName = businessName,
            type = RequestType.entries.firstOrNull { it.raw == type } ?: RequestType.DROP,
            shiftID = shift_id ?: "",
            role = role ?: "",
            requesterUserID = requester_id,
            requesterName = requesterName,
            targetUserID = target_user_id ?: "",
            targetName = targetName,
            targetShiftID = target_shift_id ?: "",
            // 1 = accepted, -1 = declined, 0 = no answer yet
            targetAccepted = when (target_accepted) {
                true -> 1
                false -> -1
                // Both an absent key and an explicit null end here.
                null -> 0
            },
            status = RequestStatus.entries.firstOrNull { it.raw == status } ?: RequestStatus.PENDING,
            stage = RequestStage.of(stage),
            managerNote = manager_note ?: "",
            createdAt = created_at ?: Instant.now(),
            resolvedAt = resolved_at,
            expiresAt = expires_at ?: Instant.now().plusSeconds(24 * 3600),
            creatorUserRecordName = requester_id,
            lastModifiedUserRecordName = requester_id,
            modificationDate = resolved_at ?: created_at,
        )
}
