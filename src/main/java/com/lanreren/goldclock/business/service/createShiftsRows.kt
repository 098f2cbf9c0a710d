/*
 * Does the same insert as the single-shift version but for a list: each Shift is mapped to a
 * GCShiftRow and all of them go in one request.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.supabase.GCShiftRow

import io.github.jan.supabase.postgrest.postgrest

internal suspend fun createShiftsRows(shifts: List<Shift>): List<GCShiftRow> {
    val result = ScheduleService.client.postgrest.from("shifts").insert(shifts.map(GCShiftRow::of)) {
        select()
    }
    return result.decodeList()
}
