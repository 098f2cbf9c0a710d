/*
 * Loads the shift_assignments rows whose shift_id is any of the given ids, oldest assigned_at
 * first, through the shared ScheduleService client, and decodes each as GCAssignmentRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCAssignmentRow
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

internal suspend fun fetchAssignments(handful: List<String>): List<GCAssignmentRow> {
    val result = ScheduleService.client.postgrest["shift_assignments"]
        .select {
            filter { isIn("shift_id", handful) }
            order("assigned_at", Order.ASCENDING)
        }
    return result.decodeList<GCAssignmentRow>()
}
