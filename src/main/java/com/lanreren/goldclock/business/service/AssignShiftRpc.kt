package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * RPC helpers for shift actions that run as server-side functions,
 * invoked via `rpc(...)` rather than direct table writes.
 */

suspend fun ScheduleService.assignShiftRpc(
    shift: Shift, user: String, role: String,
): PostgrestResult =
    client.postgrest.rpc("assign_shift", buildJsonObject {
        // Parameter names must match the server function's argument names exactly; PostgREST
        // resolves the function by them, so renaming a key breaks the call.
        put("p_shift", shift.id); put("p_user", user); put("p_role", role)
    })
