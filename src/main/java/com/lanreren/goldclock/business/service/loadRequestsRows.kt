/*
 * Fetches a business's shift requests from the shift_requests table through the shared
 * RequestService client, filtering by business and creation time and decoding each row as
 * GCRequestRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant

/** Requests for a business created at or after [since], newest first. */
suspend fun loadRequestsRows(business: Business, since: Instant): List<GCRequestRow> =
    RequestService.client.postgrest.from("shift_requests").select {
        filter {
            eq("business_id", business.id)
            // gte makes the since bound inclusive, so a request created exactly at since is
            // returned.
            gte("created_at", iso(since))
        }
        order("created_at", Order.DESCENDING)
    }.decodeList<GCRequestRow>()
