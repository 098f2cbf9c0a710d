package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.WorkStatus
import com.lanreren.goldclock.business.supabase.GCWorkRow

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Marks the session row for [name] as removed. */
private suspend fun flushOnceRequest(name: String): PostgrestResult = AttendanceService.client
    .postgrest.from("work_sessions")
    .update(buildJsonObject { put("status", WorkStatus.REMOVED.raw) }) { filter { eq("id", GCWorkRow.rowID(name)) } }
