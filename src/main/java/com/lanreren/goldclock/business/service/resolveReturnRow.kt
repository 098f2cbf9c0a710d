/*
 * Approves a request through decide_request, the same function rejectRow calls with approval
 * false, and decodes the returned row as GCRequestRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun resolveReturnRow(request: ShiftRequest, note: String): GCRequestRow =
    RequestService.client.postgrest.rpc(
        "decide_request",
        buildJsonObject {
            put("p_request", request.id)
            put("p_approve", true)
            // Unlike rejectRow, the note is sent in full, with no 200-character cap.
            put("p_note", note)
        },
    ).decodeAs<GCRequestRow>()
