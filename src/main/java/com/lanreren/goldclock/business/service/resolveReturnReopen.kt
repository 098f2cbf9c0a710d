/*
 * Reopens the shift a request refers to by calling the reopen_shift database function with only
 * the shift ID, and returns the raw Postgrest result without decoding it.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ShiftRequest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun resolveReturnReopen(request: ShiftRequest): PostgrestResult =
    RequestService.client.postgrest.rpc(
        "reopen_shift",
        buildJsonObject { put("p_shift", request.shiftID) },
    )
