/*
 * Calls the reject_join remote function for one business and user and returns the raw Postgrest
 * result.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun BusinessService.rejectJoinRequest(business: Business, userId: String): PostgrestResult {
    // Only business.id is sent, under keys that must match the function's parameter names.
    return client.postgrest.rpc("reject_join", buildJsonObject {
        put("p_business", business.id)
        put("p_user", userId)
    })
}
