/*
 * Selects the given business's pending shift_requests rows and decodes them into a list.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.from

private suspend fun cancelPendingRows(business: Business): List<GCRequestRow> =
    RequestService.client.from("shift_requests").select {
        // Both filters must match, and status is compared by its raw value.
        filter { eq("business_id", business.id); eq("status", RequestStatus.PENDING.raw) }
    }.decodeList<GCRequestRow>()
