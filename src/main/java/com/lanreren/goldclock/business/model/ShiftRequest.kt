/*
 * Models a serializable shift drop or swap request, with its timestamps written through
 * IsoInstantSerializer. The derived properties read only status, type, targetAccepted and
 * expiresAt. The companion factory builds a fresh pending request from a business and a shift.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A drop or swap request awaiting management approval.
 * Record names are the request id.
 */
@Serializable
data class ShiftRequest(
    val recordName: String,
    val businessID: String,
    val businessName: String,
    val type: RequestType,
    val shiftID: String,
    val role: String,
    val requesterUserID: String,
    val requesterName: String,
    val targetUserID: String,
    val targetName: String,
    val targetShiftID: String,
    /** -1 = declined, 0 = pending, 1 = accepted. */
    val targetAccepted: Int,
    val status: RequestStatus,
    val stage: RequestStage,
    val managerNote: String,
    @Serializable(with = IsoInstantSerializer::class) val createdAt: Instant,
    @Serializable(with = IsoInstantSerializer::class) val resolvedAt: Instant? = null,
    @Serializable(with = IsoInstantSerializer::class) val expiresAt: Instant,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val modificationDate: Instant? = null,
) {
    /**
     * id is just recordName under another name, so both always return the same value.
     */
    val id: String get() = recordName

    val isPending: Boolean get() = status == RequestStatus.PENDING
    val isSwap: Boolean get() = type == RequestType.SWAP
    /**
     * This is checked against the current clock on every read, so a request with expiresAt at
     * 09:00 reads false at 08:59 and true at 09:01 without any field changing.
     */
    val isExpired: Boolean get() = expiresAt.isBefore(Instant.now())

    /** Swaps need the target to agree first; drops go straight to management. */
    val isReadyForApproval: Boolean
        get() = isPending && (type == RequestType.DROP || targetAccepted == 1)

    /**
     * This is true only for -1. Both 0 (pending) and 1 (accepted) give false, so it is not the
     * opposite of acceptance.
     */
    val targetDeclined: Boolean get() = targetAccepted == -1

    /** True for drop requests. */
    val isReturn: Boolean get() = type == RequestType.DROP

    companion object {
        /**
         * Every request starts with targetAccepted 0, status PENDING, stage NONE, an empty note
         * and createdAt set to now. Target fields default to empty for drops. A drop built here
         * reads isReadyForApproval at once, while a swap waits until targetAccepted becomes 1.
         */
        fun new(
            type: RequestType,
            business: Business,
            shift: Shift,
            role: String,
            requesterUserID: String,
            requesterName: String,
            targetUserID: String = "",
            targetName: String = "",
            targetShiftID: String = ""
        ): ShiftRequest = ShiftRequest(
            recordName = RecordNames.request(),
            businessID = business.id,
            businessName = business.name,
            type = type,
            shiftID = shift.id,
            role = role,
            requesterUserID = requesterUserID,
            requesterName = requesterName,
            targetUserID = targetUserID,
            targetName = targetName,
            targetShiftID = targetShiftID,
            targetAccepted = 0,
            status = RequestStatus.PENDING,
            stage = RequestStage.NONE,
            managerNote = "",
            createdAt = Instant.now(),
            resolvedAt = null,
            expiresAt = shift.startTime, // the request expires when the shift starts
        )
    }
}
