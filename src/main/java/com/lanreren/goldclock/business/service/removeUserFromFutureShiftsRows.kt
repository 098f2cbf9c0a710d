package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.supabase.GCShiftRow

import io.github.jan.supabase.postgrest.postgrest

import java.time.Instant

/**
 * Every non-cancelled shift row for business that is in the future
 */
internal suspend fun removeUserFromFutureShiftsRows(business: Business): List<GCShiftRow> =
    ScheduleService.client.postgrest.from("shifts").select {
        filter { eq("business_id", business.id)
            // Cancelled shifts stay out, so the result holds only shifts that can still be worked.
            neq("status", ShiftStatus.CANCELLED.raw)
            // The cutoff is this device's clock at call time, and a shift starting exactly now is
            // excluded.
            gt("start_time", iso(Instant.now()))             // only future shifts
        }
    }.decodeList()
