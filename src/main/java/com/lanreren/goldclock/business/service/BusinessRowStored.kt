/*
 * Fetches the businesses row with the given id as a list of at most one row, so an unknown id
 * gives an empty list.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCBusinessRow
import io.github.jan.supabase.postgrest.postgrest

suspend fun businessRowStored(businessId: String) : List<GCBusinessRow> {
    val result = BusinessService.client.postgrest.from("businesses").select {
        filter { eq("id", businessId) }
        limit(1)
    }
    return result.decodeList<GCBusinessRow>()
}
