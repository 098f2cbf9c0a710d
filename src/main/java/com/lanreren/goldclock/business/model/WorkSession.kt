package com.lanreren.goldclock.business.model

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One clock-in … clock-out (or a removed attempt). `workedSeconds` holds the
 * completed segments and `segmentStart` the running one; `endTime` stays null
 * until the session is closed.
 *
 * `recordName` ("work_<UUID>") is the key. `id == recordName`.
 */
@Serializable
data class WorkSession(
    val recordName: String,
    val businessID: String,
    val userRecordID: String,
    val displayName: String,
    @Serializable(with = IsoInstantSerializer::class) val startTime: Instant,
    @Serializable(with = IsoInstantSerializer::class) val endTime: Instant? = null,
    val workedSeconds: Int,
    val status: WorkStatus,
    /** When the current working segment began. */
    @Serializable(with = IsoInstantSerializer::class) val segmentStart: Instant? = null,
    val plannedShiftID: String? = null,
    /** Times before the session was edited. */
    @Serializable(with = IsoInstantSerializer::class) val originalStart: Instant? = null,
    @Serializable(with = IsoInstantSerializer::class) val originalEnd: Instant? = null,
    val edited: Boolean,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val modificationDate: Instant? = null,
    /** True for an unplanned/extra shift. */
    val unplanned: Boolean? = null,
    /** "pending" | "approved" | "rejected"; null = treat as approved. */
    val approval: String? = null,
) {
    val id: String get() = recordName
    /**
     * Only WORKING and PAUSED count as open; isStale depends on this.
     */
    val isOpen: Boolean get() = status == WorkStatus.WORKING || status == WorkStatus.PAUSED

    /** Counts: not removed, and approval is missing or "approved". */
    val counts: Boolean
        get() = status != WorkStatus.REMOVED && (approval == null || approval == "approved")
    /** An unplanned shift whose approval is still pending. */
    val awaitsApproval: Boolean
        get() = unplanned == true && approval == "pending"
    /**
     * Independent of unplanned, so a planned session with "rejected" also reports true.
     */
    val wasRejected: Boolean get() = approval == "rejected"

    /** Seconds worked so far, counting the in-progress segment. */
    fun worked(at: Instant = Instant.now()): Double {
        val base = workedSeconds.toDouble()
        if (status == WorkStatus.WORKING) {
            // A WORKING session with no segmentStart reports only the completed segments.
            val start = segmentStart ?: return base
            // A segmentStart later than `at` (clock skew) adds nothing instead of subtracting;
            // e.g. 3600 stored plus a segment begun 90 s ago gives 3690.0.
            return base + maxOf(0.0, (at.toEpochMilli() - start.toEpochMilli()) / 1000.0)
        }
        // PAUSED, ENDED or REMOVED sessions never add running time, whatever segmentStart holds.
        return base
    }

    /** Open for more than 16 hours since `startTime`. */
    fun isStale(at: Instant = Instant.now()): Boolean =
        isOpen && (at.toEpochMilli() - startTime.toEpochMilli()) / 1000.0 > 16 * 3600

    /**
     * Upper-casing keeps the key identical to recordName values stored elsewhere, since
     * UUID.toString() is lower case.
     */
    companion object {
        /** recordName is built from the session's UUID in upper case. */
        fun recordName(sessionID: UUID): String = "work_${sessionID.toString().uppercase()}"
    }
}
