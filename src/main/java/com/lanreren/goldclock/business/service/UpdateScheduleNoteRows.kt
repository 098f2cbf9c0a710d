/*
 * Applies a JSON patch to the schedules rows that match a schedule's business and week, then
 * decodes the updated rows that Postgrest returns into GCScheduleRow values.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.supabase.GCScheduleRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

internal suspend fun updateScheduleNoteRows(patch: JsonObject, schedule: Schedule): List<GCScheduleRow> =
    ScheduleService.client.postgrest.from("schedules").update(patch) {
        // Return the updated rows so they can be decoded
        select()
        // Both conditions must hold, so a schedule with no stored row is not updated and the call
        // returns an empty list.
        filter {
            eq("business_id", schedule.businessID)
            eq("week_key", schedule.weekKey)
        }
    }.decodeList()
