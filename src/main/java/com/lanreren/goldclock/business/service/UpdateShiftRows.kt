/*
 * Applies a JSON patch to one shift row, matched by its id within the given business, and returns
 * the updated rows decoded as GCShiftRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.supabase.GCShiftRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

internal suspend fun updateShiftRows(patch: JsonObject, shift: Shift, business: Business): List<GCShiftRow> =
    ScheduleService.client.postgrest.from("shifts").update(patch) {
        // Return the updated rows so they can be decoded
        select()
        filter {
            eq("id", shift.id)
            eq("business_id", business.id)
            // Cancelled shifts are excluded, so patching one changes nothing and the call returns
            // an empty list.
            neq("status", ShiftStatus.CANCELLED.raw)
        }
    }.decodeList()
