/*
 * Calls the reject_join database function for one join request and returns the raw Postgrest
 * result without decoding it.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.JoinRequest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun rejectJoin(
    business: Business,
    request: JoinRequest,
): PostgrestResult =
    BusinessService.client.postgrest.rpc(
        "reject_join",
        buildJsonObject {
            // The keys p_business and p_user must match the server function's argument names, or
            // PostgREST cannot resolve the call.
            put("p_business", business.id)
            // The requester is identified by userRecordID, not by the request itself.
            put("p_user", request.userRecordID)
        },
    )
