/*
 * Applies a caller-supplied JSON patch to one business's published shifts that start after now,
 * and returns the rows the update changed.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.supabase.GCShiftRow
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import kotlinx.serialization.json.JsonObject

/**
 * The cutoff is taken once per call; an empty list means no published shift of the business lay in
 * the future.
 */
suspend fun ScheduleService.cancelFutureShiftRows(patch: JsonObject, business: Business): List<GCShiftRow> =
    client.postgrest.from("shifts")
        .update(patch) { select(); filter { eq("business_id", business.id); eq("status", ShiftStatus.PUBLISHED.raw); gt("start_time", Instant.now().iso()) } }
        .decodeList()
