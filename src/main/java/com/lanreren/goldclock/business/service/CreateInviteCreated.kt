/*
 * Calls the create_invite database function with the given JSON arguments and decodes its single
 * returned row as an invite.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCInviteRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

suspend fun createInviteCreated(params: JsonObject) : GCInviteRow {
    val result = BusinessService.client.postgrest.rpc("create_invite", params)
    return result.decodeAs<GCInviteRow>()
}
