package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCBusinessRow
import io.github.jan.supabase.postgrest.postgrest

/** Fetch the business rows owned by the given user. */
internal suspend fun fetchOwnedBusinessRows(me: String): List<GCBusinessRow> {
    // Matches only owner_id, so businesses where the user is merely a member are excluded.
    return BusinessService.client.postgrest.from("businesses")
        .select {
            this@select.filter { eq("owner_id", me) }
        }
        .decodeList()
}
