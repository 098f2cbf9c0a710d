/*
 * Looks up the schedules row for one business and week key and returns it as a list of at most one
 * GCScheduleRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCScheduleRow
import io.github.jan.supabase.postgrest.postgrest

internal class ScheduleRowRows {
    internal suspend fun scheduleRowRows(business: Business, weekKey: String): List<GCScheduleRow> {
        return ScheduleService.client.postgrest.from("schedules").select {
            filter {
                eq("business_id", business.id)
                eq("week_key", weekKey)
            }
            // An empty list means that business has no schedule for the week.
            limit(1)
        }.decodeList<GCScheduleRow>()
    }
}
