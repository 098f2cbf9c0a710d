/*
 * Removes a user from one shift through one of two database functions, chosen by iAmManager, and
 * returns the reply undecoded.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A manager unassigns the user from the shift; otherwise the current user unclaims it
 */
suspend fun removeUserFromFutureShifts(iAmManager: Boolean, shift: Shift, user: String): PostgrestResult =
    if (iAmManager) {
        // Only this path sends user, naming whom to unassign.
        ScheduleService.client.postgrest.rpc("unassign_shift", buildJsonObject { put("p_shift", shift.id); put("p_user", user) })
    } else {
        // user is ignored here, and unclaim_shift gets only the shift id.
        ScheduleService.client.postgrest.rpc("unclaim_shift", buildJsonObject { put("p_shift", shift.id) })
    }
