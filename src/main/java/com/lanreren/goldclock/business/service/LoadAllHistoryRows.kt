/*
 * Pages backward through a business's work_sessions history. Passing the oldest start_time of one
 * page as before yields the next, older page, because the filter is strict and the order is
 * descending.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCWorkRow

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

import java.time.Instant

/** One page of the business's session rows, newest first, optionally only those starting before [before]. */
private suspend fun loadAllHistoryRows(
    pageSize: Int,
    business: Business,
    before: Instant?,
): List<GCWorkRow> = AttendanceService.client
    .postgrest.from("work_sessions")
    .select {
        filter {
            eq("business_id", business.id)
            // A null before means the page starts from the newest row.
            before?.let { end -> lt("start_time", iso(end)) }
        }
        order("start_time", Order.DESCENDING)
        limit(pageSize.toLong())
    }
    .decodeList<GCWorkRow>()
