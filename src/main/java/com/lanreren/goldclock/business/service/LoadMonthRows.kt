/*
 * Fetches every work_sessions row that a business started inside one time window, with no row
 * limit, ordered by start time.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.Interval
import com.lanreren.goldclock.business.supabase.GCWorkRow

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

/** All rows in a half-open time range, oldest first. */
private suspend fun loadMonthRows(business: Business, range: Interval): List<GCWorkRow> = AttendanceService.client
    .postgrest.from("work_sessions")
    .select {
        filter {
            eq("business_id", business.id)
            gte("start_time", iso(range.start))
            // The start is inclusive and the end exclusive, so adjacent ranges such as one month
            // and the next never share a row.
            lt("start_time", iso(range.end))
        }
        order("start_time", Order.ASCENDING)
    }
    .decodeList<GCWorkRow>()
