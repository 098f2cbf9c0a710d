/*
 * Calls the set_assignment_start database function to set or clear the start instant of a user's
 * assignment on a shift, returning the raw Postgrest result.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant

internal class SetReinforcement {
    internal suspend fun setReinforcement(shift: Shift, userID: String, start: Instant?): PostgrestResult =
        ScheduleService.client.postgrest.rpc(
        function = "set_assignment_start",
        parameters = buildJsonObject {
            put("p_shift", shift.id)
            put("p_user", ScheduleService.normalized(userID))
            // A null start is sent as explicit JSON null, so p_start is always present; otherwise
            // Instant.toString gives ISO-8601 text in UTC.
            if (start != null) put("p_start", start.toString()) else put("p_start", JsonNull)
        }
    )
}
