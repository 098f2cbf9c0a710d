/*
 * Looks up a user's join request for one business and returns a list that is either empty or holds
 * one element.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCJoinRow
import io.github.jan.supabase.postgrest.postgrest

internal suspend fun fetchStoredJoins(
    business: Business, userID: String
): List<GCJoinRow> = BusinessService.client.postgrest.from("join_requests").select {
    filter {
        eq("business_id", business.id)
        eq("user_id",     userID)
    }
    // Caps the result at one row even if several rows match.
    limit(count = 1)
}.decodeList()
