/*
 * Calls the soft_delete_shift database function with the shift's id as p_shift and returns the raw
 * Postgrest result without decoding it.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun deleteDraftShift(shift: Shift): PostgrestResult {
    val response = ScheduleService.client.postgrest.rpc(
        function = "soft_delete_shift",
        parameters = buildJsonObject {
            // Only the id of the Shift is sent; none of its other fields reach the server.
            put("p_shift", shift.id)
        }
    )
    return response
}
