/*
 * Assigns the request's shift to an assignee and role via assign_shift, with arguments built by
 * RequestService.assignParams, returning the raw result undecoded.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ShiftRequest
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

suspend fun resolveReturnAssign(request: ShiftRequest, assignee: String, role: String): PostgrestResult =
    RequestService.client.postgrest
        .rpc("assign_shift", RequestService.assignParams(request.shiftID, assignee, role))
