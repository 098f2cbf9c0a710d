/*
 * Serializable invite lookup row, reading expires_at as an ISO instant, which invite turns into an
 * Invite for a given code.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.model.IsoInstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class GCInviteLookupRow(
    val business_id: String,
    val business_name: String,
    val category: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    val expires_at: Instant
) {
    /**
     * A null category becomes an empty string, and false, Instant.now() and two nulls fill the
     * remaining Invite arguments.
     */
    fun invite(code: String): Invite = Invite(
        code,
        business_id,
        business_name,
        category.orEmpty(),
        expires_at,
        false,
        Instant.now(),
        null,
        null
    )
}
