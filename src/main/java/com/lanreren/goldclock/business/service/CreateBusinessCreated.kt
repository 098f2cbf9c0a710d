/*
 * Calls the create_business database function with the given JSON arguments and decodes the single
 * returned row as a business.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCBusinessRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

suspend fun createBusinessCreated(params: JsonObject): GCBusinessRow {
    val result = BusinessService.client.postgrest.rpc("create_business", params)
     return result.decodeAs<GCBusinessRow>()
}
