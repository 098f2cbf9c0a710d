/*
 * Fetches a business's published shifts that have not started yet, decoded as GCShiftRow values.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.supabase.GCShiftRow
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant

internal suspend fun fetchPublishedShifts(business: Business): List<GCShiftRow> =
    BusinessService.client.postgrest.from("shifts").select {
        filter {
            eq("business_id", business.id)
            eq("status",      ShiftStatus.PUBLISHED.raw)
            // The comparison is strictly later than now, so a shift starting at the exact moment
            // of the query is left out.
            gt("start_time",  iso(Instant.now()))
        }
    }.decodeList()
