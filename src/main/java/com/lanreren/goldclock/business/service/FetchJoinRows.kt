/*
 * Loads join_requests rows for one user through BusinessService.client and decodes them as
 * GCJoinRow; no other filter applies.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCJoinRow
import io.github.jan.supabase.postgrest.postgrest

internal suspend fun fetchJoinRows(me: String): List<GCJoinRow> = BusinessService.client.postgrest.from("join_requests")
    .select {
        this@select.filter {
            eq("user_id", me)
        }
    }
    .decodeList()
