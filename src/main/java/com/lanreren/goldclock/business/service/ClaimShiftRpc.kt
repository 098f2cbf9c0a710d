/*
 * Invokes the server-side claim_shift function for a shift and role and hands back the unparsed
 * Postgrest result.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun ScheduleService.claimShiftRpc(shift: Shift, role: String): PostgrestResult =
    client.postgrest.rpc("claim_shift", buildJsonObject {
        // The same p_shift and p_role payload as claim_reinforcement is sent; only the function
        // name differs.
        put("p_shift", shift.id); put("p_role", role)
    })
