/*
 * Re-reads a known set of sessions by id so callers get their current state. Ids that match no row
 * are simply absent from the result.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCWorkRow

import io.github.jan.supabase.postgrest.postgrest

/** The current rows for the sessions we just saw open. */
internal suspend fun loadOpenRefreshedRows(business: Business, wasOpen: List<String>): List<GCWorkRow> =
    AttendanceService.client
        .postgrest.from("work_sessions")
        .select {
            filter {
                // Rows from another business are left out even if their ids match.
                eq("business_id", business.id)
                isIn("id", wasOpen.map { id -> GCWorkRow.rowID(id) })
            }
        }
        .decodeList<GCWorkRow>()
