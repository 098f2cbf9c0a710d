package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCShiftRow

import io.github.jan.supabase.postgrest.postgrest

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Restores a shift and returns its row
 */
internal suspend fun restoreShiftRow(shiftID: String): GCShiftRow =
    ScheduleService.client.postgrest.rpc(
        function = "restore_shift",
        parameters = buildJsonObject { put("p_shift", shiftID) }
    ).decodeAs()
