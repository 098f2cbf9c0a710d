/*
 * Reads membership rows from the business_members table via BusinessService.client and decodes
 * them as GCMemberRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCMemberRow
import io.github.jan.supabase.postgrest.postgrest

/** Fetch every membership row for a given business. */
internal suspend fun fetchBusinessMemberRows(business: Business): List<GCMemberRow> {
    return BusinessService.client.postgrest.from("business_members")
        .select {
            // Filters by business id alone, so every member's row comes back.
            this@select.filter { eq("business_id", business.id) }
        }
        .decodeList()
}
