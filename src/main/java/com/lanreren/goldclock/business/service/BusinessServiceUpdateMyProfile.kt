/*
 * Writes the signed-in user's display name and trimmed phone to their profiles row matched on id;
 * a null name is sent as JSON null.
 */
package com.lanreren.goldclock.business.service

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun updateMyProfileRequest(name: String?, phone: String, me: String): PostgrestResult =
    BusinessService.client.postgrest.from("profiles").update(buildJsonObject {
        put("display_name", name)
        put("phone", phone.trim())
    }) { filter { eq("id", me) } }
