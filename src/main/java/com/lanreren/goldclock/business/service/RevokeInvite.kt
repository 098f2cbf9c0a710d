/*
 * Calls the revoke_invite database function for one invite and returns the undecoded Postgrest
 * result.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCInviteRow
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun revokeInvite(invite: GCInviteRow): PostgrestResult =
    BusinessService.client.postgrest.rpc(
        "revoke_invite",
        buildJsonObject {
            // Only the code is sent, so the server must identify the invite by its code alone,
            // without a business id.
            put("p_code", invite.code)
        },
    )
