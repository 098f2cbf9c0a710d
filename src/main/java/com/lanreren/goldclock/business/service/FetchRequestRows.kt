/*
 * Looks up a shift_requests row by id.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.from

private suspend fun fetchRequestRows(id: String): List<GCRequestRow> =
    RequestService.client.from("shift_requests").select {
        // The list holds at most one row, and an unknown id yields an empty list.
        filter { eq("id", id) }; limit(1)
    }.decodeList<GCRequestRow>()
