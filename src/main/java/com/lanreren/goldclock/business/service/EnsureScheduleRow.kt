package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.supabase.GCScheduleRow
import io.github.jan.supabase.postgrest.postgrest

/// SCHEDULES

/** The schedule row for a week, creating one from [defaults] if absent.
 * Upserts with `ignoreDuplicates` on `business_id,week_key` so a concurrent
 * create can't clobber the row that raced us, then re-reads whichever row
 * survived. */
internal suspend fun ensureScheduleRow(
    business: Business,
    weekKey: String,
    defaults: Schedule,
): GCScheduleRow? {
    // An existing row wins outright, so defaults are never written over a week that already has a
    // schedule.
    ScheduleService.scheduleRow(business, weekKey)?.let { return it }
    val inserted = ScheduleService.client.postgrest.from("schedules").upsert(
        GCScheduleRow.of(defaults, defaults.weekKey),
    ) {
        onConflict = "business_id,week_key"
        // With duplicates ignored the returned list is empty when the row exists, so null here
        // means "not inserted", not "failed".
        ignoreDuplicates = true
        // Without select the upsert returns no body and inserted would always be null.
        select()
    }.decodeList<GCScheduleRow>().firstOrNull()
    if (inserted != null) return inserted
    // Already present (duplicate ignored or a racing client created it) —
    // read what's actually there.
    return ScheduleService.scheduleRow(business, weekKey)
}
