/*
 * Calls the server's withdraw_join function with only the membership's business id, so no user id
 * goes with the request.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.BusinessMembership
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Withdraw the application. */
suspend fun withdrawJoinRequest(membership: BusinessMembership): PostgrestResult =
    BusinessService.client.postgrest.rpc("withdraw_join", buildJsonObject {
        put("p_business", membership.business.id)
    })
