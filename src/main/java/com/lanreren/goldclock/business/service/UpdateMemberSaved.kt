/*
 * Calls the update_member remote function, as setMemberNameSaved does, with caller-built
 * parameters and decodes the response body as a GCMemberRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCMemberRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

suspend fun BusinessService.updateMemberSaved(params: JsonObject): GCMemberRow {
    val result = client.postgrest.rpc("update_member", params)
    return result.decodeAs<GCMemberRow>()
}
