/*
 * Sets max_weekly_hours to null on the business with the given id and returns the updated rows,
 * decoded.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCBusinessRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun clearWeeklyMaximumStored(businessId: String) : List<GCBusinessRow> {
    buildJsonObject {
        // The String? cast picks one put overload, so the column is written as JSON null.
        put("max_weekly_hours", null as String?)
    }.let { params ->
        val result = BusinessService.client
            .postgrest
            .from("businesses")
            .update(params) {
                // Ask for the updated rows back
                select()
                filter { eq("id", businessId) }
            }
        // An id that matches no row gives an empty list.
        return result.decodeList<GCBusinessRow>()
    }
}
