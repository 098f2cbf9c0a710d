/*
 * Calls the soft_delete_template database function with the given id as p_template and returns the
 * Postgrest result undecoded, so the caller gets the raw response.
 */
package com.lanreren.goldclock.business.service

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun deleteTemplate(id: String): PostgrestResult {
    val response = ScheduleService.client.postgrest.rpc(
        function = "soft_delete_template",
        parameters = buildJsonObject {
            put("p_template", id)
        }
    )
    return response
}
