/*
 * Calls the approve_join database function with the caller's JSON arguments and decodes its
 * response as one member row.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCMemberRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

suspend fun approveCreated(params: JsonObject) : GCMemberRow {
    val result = BusinessService.client.postgrest.rpc("approve_join", params)
    return result.decodeAs<GCMemberRow>()
}
