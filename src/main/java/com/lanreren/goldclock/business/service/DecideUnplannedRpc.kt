/*
 * Sends an approve-or-reject decision for one unplanned session to the server-side function and
 * returns the raw Postgrest result, so callers handle decoding and errors.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.SupabaseService

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Calls the decide_unplanned_session RPC. */
internal suspend fun decideUnplannedRpc(id: String, approve: Boolean): PostgrestResult =
    SupabaseService.client.postgrest.rpc(
        "decide_unplanned_session",
        buildJsonObject {
            // The JSON keys must match the function's argument names.
            put("p_id", id)
            put("p_approve", approve)
        },
    )
