/*
 * Approves a shift request through the decide_request database function and decodes the returned
 * row.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun approveRow(request: ShiftRequest): GCRequestRow =
    RequestService.client.postgrest.rpc("decide_request", buildJsonObject {
        // p_approve is always true here, so this call never rejects.
        put("p_request", request.id); put("p_approve", true)
    }).decodeAs<GCRequestRow>()
