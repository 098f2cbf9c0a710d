/*
 * Deletes the businesses row matching the given ID through BusinessService.client's Postgrest API.
 */
package com.lanreren.goldclock.business.service

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.result.PostgrestResult

/**
 * Returns the raw result without decoding it.
 */
internal suspend fun deleteBusinessRowRequest(businessID: String): PostgrestResult =
    BusinessService.client.postgrest.from("businesses").delete { filter { eq("id", businessID) } }
