/*
 * Calls the forget_member database function over RPC and passes the business ID and the member's
 * userRecordID as a JSON object.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMember
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun forgetMemberRequest(
    business: Business, member: BusinessMember
): PostgrestResult = BusinessService.client.postgrest.rpc(
    function = "forget_member",
    parameters = buildJsonObject {
        // These key names must match the function's argument names on the server.
        put("p_business", business.id)
        put("p_user",     member.userRecordID)
    }
)
