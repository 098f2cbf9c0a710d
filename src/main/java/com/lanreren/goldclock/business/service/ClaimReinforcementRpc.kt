/*
 * Calls the server-side claim_reinforcement function for a shift and role, returning the raw
 * Postgrest result undecoded.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun ScheduleService.claimReinforcementRpc(shift: Shift, role: String): PostgrestResult =
    client.postgrest.rpc("claim_reinforcement", buildJsonObject {
        // Argument keys are sent by name, so they must match the function's parameter names.
        put("p_shift", shift.id); put("p_role", role)
    })
