/*
 * Sends the swap target's answer to the respond_swap database function, keyed by the request ID,
 * and decodes the returned row as GCRequestRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Target accepts/declines a direct swap ask. */
suspend fun targetRespondRow(request: ShiftRequest, accept: Boolean): GCRequestRow =
    RequestService.client.postgrest.rpc(
        "respond_swap",
        buildJsonObject {
            put("p_request", request.id)
            // The flag passes through unchanged: true accepts the swap and false declines it.
            put("p_accept", accept)
        },
    ).decodeAs<GCRequestRow>()
