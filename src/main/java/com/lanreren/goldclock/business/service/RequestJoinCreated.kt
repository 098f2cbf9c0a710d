/*
 * Calls the request_join remote function with caller-built parameters and decodes the response
 * body as a GCJoinRow, throwing if the body does not fit that shape.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCJoinRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

suspend fun BusinessService.requestJoinCreated(params: JsonObject): GCJoinRow {
    val result = client.postgrest.rpc("request_join", params)
    return result.decodeAs<GCJoinRow>()
}
