/*
 * Reads a business's published shifts rows whose start time falls in a half-open window, sorted
 * earliest first, decoded as GCShiftRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.supabase.GCShiftRow
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant

/** Published blocks starting in [from, to), ordered by start time. */
internal suspend fun loadPublishedShifts(
    business: Business,
    from: Instant,
    to: Instant,
): List<GCShiftRow> =
    ScheduleService.client.postgrest.from("shifts")
        .select {
            filter {
                eq("business_id", business.id)
                eq("status", ShiftStatus.PUBLISHED.raw)
                // Half-open bounds: a shift starting exactly at to is excluded, so back-to-back
                // windows never return it twice.
                gte("start_time", iso(from)); lt("start_time", iso(to))
            }
            order("start_time", Order.ASCENDING)
        }
        .decodeList()
