package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCBusinessRow
import io.github.jan.supabase.postgrest.postgrest

/** Fetch full business rows for a set of IDs. */
internal suspend fun fetchOtherBusinessRows(otherIDs: Set<String>): List<GCBusinessRow> {
    return BusinessService.client.postgrest.from("businesses")
        .select {
            // The set is sent as a list for the "in" filter; an empty set asks for no ids.
            this@select.filter { isIn("id", otherIDs.toList()) }
        }
        .decodeList()
}
