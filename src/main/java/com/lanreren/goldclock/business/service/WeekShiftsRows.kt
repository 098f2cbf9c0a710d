/*
 * Loads every shift row for one business and week key, decoded as GCShiftRow; unlike
 * updateShiftRows, it does not filter out cancelled shifts.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCShiftRow
import io.github.jan.supabase.postgrest.postgrest

internal suspend fun weekShiftsRows(business: Business, weekKey: String): List<GCShiftRow> =
    ScheduleService.client.postgrest.from("shifts").select {
        filter {
            eq("business_id", business.id)
            eq("week_key", weekKey)
        }
    }.decodeList<GCShiftRow>()
