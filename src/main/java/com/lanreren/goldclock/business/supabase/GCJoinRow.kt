/*
 * Decodes a join-request row with kotlinx.serialization, using IsoInstantSerializer for the two
 * timestamps, and maps it to the JoinRequest model through the computed model property.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.IsoInstantSerializer
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.JoinStatus
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Property names match the serialized field names; only business_id, user_id and status have no
 * default.
 */
@Serializable
data class GCJoinRow(
    val business_id: String,
    val user_id: String,
    val display_name: String? = null,
    val phone: String? = null,
    val requested_roles: List<String> = emptyList(),
    val status: String,
    val invite_code: String? = null,
    @Serializable(IsoInstantSerializer::class)
    val requested_at: Instant? = null,
    @Serializable(IsoInstantSerializer::class)
    val updated_at: Instant? = null,
) {
    /**
     * Rebuilt on every read, so null timestamps become Instant.now() at that moment and two reads
     * can differ; null text fields become empty strings.
     */
    val model: JoinRequest
        get() = JoinRequest(
            business_id,
            user_id,
            display_name ?: "",
            phone ?: "",
            requested_roles,
            // Unknown status values fall back to PENDING
            JoinStatus.entries.firstOrNull { it.raw == status } ?: JoinStatus.PENDING,
            invite_code ?: "",
            requested_at ?: Instant.now(),
            updated_at ?: Instant.now(),
            user_id,
            user_id,
            updated_at,
        )
}
