/*
 * Holds one serialized invite record, whose snake_case property names serve as its keys and whose
 * two timestamps decode through IsoInstantSerializer, and converts it to the Invite model.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.model.IsoInstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class GCInviteRow(
    val code: String,
    val business_id: String,
    @Serializable(IsoInstantSerializer::class) val expires_at: Instant,
    val is_revoked: Boolean = false,
    val is_link: Boolean = false,
    val created_by: String? = null,
    @Serializable(IsoInstantSerializer::class) val created_at: Instant? = null,
) {
    /**
     * The row has no business name or category, so callers supply them or get empty strings; a
     * null created_at becomes the current time, so repeated calls may differ.
     */
    fun model(businessName: String = "", category: String = "") = Invite(
        code = code,
        businessID = business_id,
        businessName = businessName,
        category = category,
        expiresAt = expires_at,
        isRevoked = is_revoked,
        createdAt = created_at ?: Instant.now(),
        creatorUserRecordName = created_by,
        isLink = is_link,
    )
}
