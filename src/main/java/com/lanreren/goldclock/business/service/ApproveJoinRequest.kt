/*
 * Calls the approve_join remote function with caller-built parameters and returns the raw,
 * undecoded Postgrest result.
 */
package com.lanreren.goldclock.business.service

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.JsonObject

suspend fun BusinessService.approveJoinRequest(params: JsonObject): PostgrestResult {
    return client.postgrest.rpc("approve_join", params)
}
