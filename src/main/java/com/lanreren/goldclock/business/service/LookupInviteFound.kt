/*
 * Calls the find_invite database function through the shared BusinessService client, passing the
 * code as p_code, and decodes the response into invite lookup rows.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCInviteLookupRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun lookupInviteFound(code: String): List<GCInviteLookupRow> =
    BusinessService.client.postgrest.rpc(
        "find_invite",
        buildJsonObject { put("p_code", code) },
    ).decodeList()
