/*
 * Fetches one user's membership rows from business_members via BusinessService.client, decoded as
 * GCMemberRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCMemberRow
import io.github.jan.supabase.postgrest.postgrest

internal suspend fun fetchMyMemberRows(me: String): List<GCMemberRow> {
    return BusinessService.client.postgrest.from("business_members")
        .select {
            // Filters by user id, unlike fetchBusinessMemberRows.
            this@select.filter { eq("user_id", me) }
        }
        .decodeList()
}
