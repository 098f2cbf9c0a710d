/*
 * Inserts one shift into the shifts table and returns the rows the server sends back, decoded as
 * GCShiftRow values.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.supabase.GCShiftRow

import io.github.jan.supabase.postgrest.postgrest

internal suspend fun createShiftRows(shift: Shift): List<GCShiftRow> {
    val result = ScheduleService.client.postgrest.from("shifts").insert(listOf(GCShiftRow.of(shift))) {
        // Asks the insert to return the stored rows, which decodeList then reads.
        select()
    }
    return result.decodeList()
}
