/*
 * Calls the set_business_active remote function with a business id and a flag, then decodes the
 * response body as a GCBusinessRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCBusinessRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun BusinessService.setActiveSaved(business: Business, active: Boolean): GCBusinessRow {
    val result = client.postgrest.rpc("set_business_active", buildJsonObject {
        put("p_business", business.id)
        // put with a Boolean writes a JSON true or false literal, not a string.
        put("p_active", active)
    })
    return result.decodeAs<GCBusinessRow>()
}
