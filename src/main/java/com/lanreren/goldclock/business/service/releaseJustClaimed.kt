package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Unclaim an already-claimed shift
 */
internal suspend fun releaseJustClaimed(shift: Shift): PostgrestResult =
    ScheduleService.client.postgrest.rpc("unclaim_shift", buildJsonObject { put("p_shift", shift.id) })
