/*
 * Rejects a shift request by calling the decide_request database function with approval set to
 * false, then decodes the returned row as GCRequestRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun rejectRow(request: ShiftRequest, note: String): GCRequestRow =
    RequestService.client.postgrest.rpc(
        "decide_request",
        buildJsonObject {
            put("p_request", request.id)
            put("p_approve", false)
            // take(200) keeps at most the first 200 characters, so a 250-character note is cut to
            // 200 and a shorter one passes unchanged.
            put("p_note", note.take(200))
        },
    ).decodeAs<GCRequestRow>()
