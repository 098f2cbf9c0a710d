/*
 * Fetches shift rows through the deleted_shifts database function for one business and a day
 * count, and decodes the reply into GCShiftRow values.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCShiftRow

import io.github.jan.supabase.postgrest.postgrest

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun deletedShiftsRows(business: Business, days: Int): List<GCShiftRow> {
    val response = ScheduleService.client.postgrest.rpc(
        function = "deleted_shifts",
        parameters = buildJsonObject {
            put("p_business", business.id)
            // days is passed on as an integer with no range check here, so any value, including
            // zero or a negative, reaches the server.
            put("p_days", days)
        }
    )
    return response.decodeList()
}
