/*
 * Reads every shifts row for a business starting within a half-open time window, sorted by start
 * time, with no status filter.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCShiftRow
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant

/** Every block starting in [from, to), whatever its status, ordered by start
 * time. */
internal suspend fun loadShifts(
    business: Business,
    from: Instant,
    to: Instant,
): List<GCShiftRow> =
    ScheduleService.client.postgrest.from("shifts")
        .select {
            filter {
                eq("business_id", business.id)
                // Inclusive from, exclusive to: a shift starting exactly at to falls to the next
                // window.
                gte("start_time", iso(from)); lt("start_time", iso(to))
            }
            order("start_time", Order.ASCENDING)
        }
        .decodeList()
