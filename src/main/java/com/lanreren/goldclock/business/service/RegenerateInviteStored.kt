/*
 * Reads every invite row stored for a business, with all columns, and changes none of them.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCInviteRow
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

suspend fun regenerateInviteStored(business: Business): List<GCInviteRow> =
    BusinessService.client.from("invites")
        .select(Columns.ALL) {
            // Only business_id is filtered, so a business with several invites gets all of them
            // back.
            filter { eq("business_id", business.id) }
        }
        .decodeList()
