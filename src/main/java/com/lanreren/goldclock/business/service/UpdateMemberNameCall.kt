/*
 * Calls the update_member database function through the Supabase client to set the caller's
 * display name in one business.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.supabase.SupabaseService

import io.github.jan.supabase.postgrest.postgrest

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The rpc result is returned to the caller unchanged.
 */
private suspend fun updateMemberNameCall(
    membership: BusinessMembership,
    me: String,
    trimmed: String
) = SupabaseService.client.postgrest.rpc(
    "update_member",
    buildJsonObject {
        // The keys must match the function's parameter names exactly, because PostgREST binds RPC
        // arguments by name.
        put("p_business", membership.business.id)
        put("p_user", me)
        put("p_display_name", trimmed)
    },
)
