/*
 * Creates a drop request for a shift via the request_drop database function, decoding the returned
 * request row.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private suspend fun createDropRow(shift: Shift): GCRequestRow =
    RequestService.client.postgrest.rpc("request_drop", buildJsonObject { put("p_shift", shift.id) })
        .decodeAs<GCRequestRow>()
