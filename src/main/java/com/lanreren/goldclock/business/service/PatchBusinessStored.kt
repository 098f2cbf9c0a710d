/*
 * Applies a partial update to the businesses row with the given id and returns the rows the update
 * changed.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCBusinessPatch
import com.lanreren.goldclock.business.supabase.GCBusinessRow
import io.github.jan.supabase.postgrest.from

suspend fun patchBusinessStored(
    patch: GCBusinessPatch,
    businessID: String,
): List<GCBusinessRow> =
    BusinessService.client.from("businesses")
        .update(patch) {
            // select() makes the update send back the changed rows, which decodeList then parses.
            select()
            filter { eq("id", businessID) }
        }
        .decodeList()
