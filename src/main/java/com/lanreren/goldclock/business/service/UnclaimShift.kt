package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Unclaims a shift through the unclaim_shift RPC. */
internal suspend fun unclaimShift(shift: Shift) =
    ScheduleService.client.postgrest.rpc("unclaim_shift", buildJsonObject { put("p_shift", shift.id) })
