/*
 * Fetches shift_templates rows with ids in wanted, decoded as GCTemplateRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.supabase.GCTemplateRow
import io.github.jan.supabase.postgrest.postgrest

internal suspend fun fetchTemplatesRows(
    business: Business,
    wanted: List<String>,
): List<GCTemplateRow> = ScheduleService.client.postgrest.from("shift_templates")
    .select {
        filter {
            // Both conditions must match, so ids belonging to another business are dropped.
            eq("business_id", business.id); isIn("id", wanted)
        }
    }
    .decodeList()
