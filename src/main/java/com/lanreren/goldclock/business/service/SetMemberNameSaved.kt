/*
 * Sends caller-built parameters to the update_member remote function and decodes the response body
 * as one GCMemberRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCMemberRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

suspend fun BusinessService.setMemberNameSaved(params: JsonObject): GCMemberRow {
    val result = client.postgrest.rpc("update_member", params)
    return result.decodeAs<GCMemberRow>()
}
