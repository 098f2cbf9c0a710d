/*
 * Calls the publish_week database function for one business and week, and decodes the reply as a
 * single GCScheduleRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.supabase.GCScheduleRow

import io.github.jan.supabase.postgrest.postgrest

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Publishes the schedule's week and returns the resulting schedule row
 */
internal suspend fun publishWeekRow(business: Business, schedule: Schedule): GCScheduleRow =
    ScheduleService.client.postgrest.rpc(
        function = "publish_week",
        parameters = buildJsonObject {
            // Keys must match the function's parameter names for PostgREST to resolve the call.
            put("p_business", business.id)
            // Only weekKey is sent from the schedule.
            put("p_week_key", schedule.weekKey)
        }
    ).decodeAs()
