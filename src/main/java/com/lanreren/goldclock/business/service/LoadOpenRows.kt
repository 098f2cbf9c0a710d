/*
 * Reads open sessions straight from the work_sessions table, filtering on the server so only
 * matching rows are decoded into GCWorkRow objects.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.WorkStatus
import com.lanreren.goldclock.business.supabase.GCWorkRow

import io.github.jan.supabase.postgrest.postgrest

/** Pull all open (working or paused) sessions for this business. */
suspend fun loadOpenRows(business: Business): List<GCWorkRow> = AttendanceService.client.postgrest.from("work_sessions")
    .select { filter {
        eq("business_id", business.id)
        // Status is matched against each enum's raw value, not its name.
        isIn("status", listOf(WorkStatus.WORKING.raw, WorkStatus.PAUSED.raw))
    } }
    .decodeList<GCWorkRow>()
