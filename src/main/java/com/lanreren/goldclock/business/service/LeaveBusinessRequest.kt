/*
 * Invokes the leave_business database function over RPC and sends only the business ID, with no
 * user ID.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun leaveBusinessRequest(
    business: Business
): PostgrestResult = BusinessService.client.postgrest.rpc(
    function = "leave_business",
    parameters = buildJsonObject {
        // The p_business key must match the function's parameter name.
        put("p_business", business.id)
    }
)
