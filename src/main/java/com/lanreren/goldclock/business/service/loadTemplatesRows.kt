/*
 * Fetches one business's shift_templates rows through the shared ScheduleService client, decoded
 * as GCTemplateRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCTemplateRow

import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

/**
 * Every template row for business, ordered by sort order
 */
internal suspend fun loadTemplatesRows(business: Business): List<GCTemplateRow> =
    ScheduleService.client.postgrest.from("shift_templates").select {
        // Matches business_id to business.id, so other businesses' templates are left out.
        filter { eq("business_id", business.id) }
        // Lowest sort_order comes first, and ties have no set order.
        order("sort_order", Order.ASCENDING)
    }.decodeList()
