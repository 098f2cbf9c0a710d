/*
 * Cancels a shift request through the cancel_request database function, passing only its id.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ShiftRequest
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun cancelRequest(request: ShiftRequest) =
    RequestService.client.postgrest.rpc("cancel_request", buildJsonObject { put("p_request", request.id) })
