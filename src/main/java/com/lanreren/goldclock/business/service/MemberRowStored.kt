/*
 * Fetches the business_members row that matches both a business and a user, with all columns
 * selected.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCMemberRow
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

suspend fun memberRowStored(
    business: Business,
    userID: String,
): List<GCMemberRow> =
    BusinessService.client.from("business_members")
        .select(Columns.ALL) {
            // The two eq filters are combined, so a row must match the business id and the user id
            // together.
            filter {
                eq("business_id", business.id)
                eq("user_id", userID)
            }
            // An empty list means no row matched.
            limit(1)
        }
        .decodeList()
