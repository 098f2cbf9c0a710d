package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Unassigns a user from a shift through the unassign_shift RPC. */
internal suspend fun unassignShift(shift: Shift, userID: String) =
    ScheduleService.client.postgrest.rpc("unassign_shift", buildJsonObject {
        // The shift ID is passed as is, while the user ID is normalized first, so the RPC receives
        // the same form of user ID as other callers.
        put("p_shift", shift.id)
        put("p_user", ScheduleService.normalized(userID))
    })
