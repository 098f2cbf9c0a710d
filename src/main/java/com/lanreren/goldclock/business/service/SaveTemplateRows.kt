/*
 * Upserts one shift template into shift_templates through the shared ScheduleService client and
 * returns the written rows decoded as GCTemplateRow.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.supabase.GCTemplateRow
import io.github.jan.supabase.postgrest.postgrest

internal class SaveTemplateRows {
    internal suspend fun saveTemplateRows(t: ShiftTemplate): List<GCTemplateRow> {
        return ScheduleService.client.postgrest.from("shift_templates").upsert(
            listOf(GCTemplateRow.of(t))
        )
        {
            // Asks Postgrest to return the upserted row, which decodeList then reads.
            select()
        }.decodeList<GCTemplateRow>()
    }
}
