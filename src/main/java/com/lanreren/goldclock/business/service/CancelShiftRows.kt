/*
 * Patches one shift row with caller-supplied JSON and returns the updated rows.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.supabase.GCShiftRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

/**
 * Filtering on business_id as well as id yields an empty list when the shift belongs to another
 * business.
 */
suspend fun ScheduleService.cancelShiftRows(patch: JsonObject, shift: Shift, business: Business): List<GCShiftRow> =
    client.postgrest.from("shifts")
        .update(patch) { select(); filter { eq("id", shift.id); eq("business_id", business.id) } }
        .decodeList()
