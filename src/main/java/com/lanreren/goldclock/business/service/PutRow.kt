/*
 * Writes one GCWorkRow to work_sessions as an upsert, so a conflicting existing row is updated
 * rather than duplicated.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCWorkRow

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

suspend fun putRow(row: GCWorkRow): PostgrestResult =
    AttendanceService.client.postgrest.from("work_sessions").upsert(listOf(row))
