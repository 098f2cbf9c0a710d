/*
 * Loads the join requests for one business as GCJoinRow values.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCJoinRow
import io.github.jan.supabase.postgrest.postgrest

internal suspend fun loadMemberJoinRows(
    business: Business
): List<GCJoinRow> = BusinessService.client.postgrest.from("join_requests").select {
    // Unlike fetchStoredJoins, this query has no user filter and no row limit.
    filter { eq("business_id", business.id) }
}.decodeList()
