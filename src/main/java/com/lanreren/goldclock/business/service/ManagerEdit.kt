/*
 * Sends a manager's correction of one work session to the manager_edit_work_session database
 * function in one call, returning the raw Postgrest result for the caller to check.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.SupabaseService

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

import java.time.Instant

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun managerEdit(id: String, start: Instant, end: Instant,
                        worked: Long, removed: Boolean): PostgrestResult =
    SupabaseService.client.postgrest.rpc("manager_edit_work_session", buildJsonObject {
        put("p_id", id)
        // Instant.toString gives ISO-8601 text in UTC, ending in Z.
        put("p_start", start.toString())
        put("p_end", end.toString())
        put("p_worked", worked)
        put("p_removed", removed)
    })
