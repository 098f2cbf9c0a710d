/*
 * Calls the set_reinforcement_need database function to record, for one shift, from which instant
 * extra staff are needed and how many of each role, returning the raw Postgrest result.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import io.github.jan.supabase.postgrest.result.PostgrestResult
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class SetReinforcementNeed {
    internal suspend fun setReinforcementNeed(shift: Shift, from: Instant?, required: List<RoleRequirement>): PostgrestResult = ScheduleService.client.postgrest.rpc(
        function = "set_reinforcement_need",
        parameters = buildJsonObject {
            put("p_shift", shift.id)
            // A null start is sent as explicit JSON null, so p_from is always present.
            if (from != null) { put("p_from", from.toString()) } else { put("p_from", JsonNull) }
            // Only roles that still need at least one person are sent
            put("p_required", buildJsonArray {
                    // For example, cook:2 and bar:0 send only cook:2, and a list whose counts are
                    // all zero or less sends an empty array.
                    for (r in required.filter { it.count > 0 }) {
                        add(buildJsonObject { put("role", r.role); put("count", r.count) })
                    }
                }
            )
        }
    )
}
