/*
 * Creates a swap request via the request_swap database function, decoding the returned row.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.GCRequestRow
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonObject

private suspend fun createSwapRow(params: JsonObject): GCRequestRow =
    RequestService.client.postgrest.rpc("request_swap", params).decodeAs<GCRequestRow>()
