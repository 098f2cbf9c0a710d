/*
 * Fetches the shifts row with the given id within the given business, returning a list of at most
 * one GCShiftRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCShiftRow
import io.github.jan.supabase.postgrest.postgrest

internal class ShiftRowRows {
    internal suspend fun shiftRowRows(id: String, business: Business): List<GCShiftRow> {
        return ScheduleService.client.postgrest.from("shifts").select {
            filter {
                eq("id", id)
                // An id that belongs to another business yields an empty list.
                eq("business_id", business.id)
            }
            limit(1)
        }.decodeList<GCShiftRow>()
    }
}
