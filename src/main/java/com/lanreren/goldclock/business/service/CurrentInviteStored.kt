/*
 * Fetches the invites rows for the business's id, newest created_at first, so the latest invite is
 * the first element.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCInviteRow
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

suspend fun currentInviteStored(business: Business) : List<GCInviteRow> {
    BusinessService.client.postgrest.from("invites").select {
        filter { eq("business_id", business.id) }
        // No limit is set, so older invites are returned too; a business with none gives an empty
        // list.
        order("created_at", order = Order.DESCENDING)
    }.let { result ->
        return result.decodeList<GCInviteRow>()
    }
}
