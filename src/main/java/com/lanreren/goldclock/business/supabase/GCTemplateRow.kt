/*
 * Converts between a serializable row of snake_case columns and the ShiftTemplate model. model
 * fills null text and requirement columns with empty values and stamps a caller-given owner as
 * creator and last modifier, while of builds a row back from a model.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.ShiftTemplate
import kotlinx.serialization.Serializable

/**
 * Columns with defaults may be absent when decoding, but id, business_id, start_minute and
 * end_minute must be present.
 */
@Serializable
data class GCTemplateRow(
    val id: String,
    val business_id: String,
    val name: String? = null,
    val start_minute: Int,
    val end_minute: Int,
    val break_minutes: Int = 0,
    val required: List<RoleRequirement>? = null,
    val note: String? = null,
    val sort_order: Int = 0,
) {
    /**
     * The row stores no user or date columns, so ownerID fills both user fields and
     * modificationDate stays null.
     */
    fun model(ownerID: String) = ShiftTemplate(
        recordName = id, businessID = business_id, name = name ?: "",
        startMinuteOfDay = start_minute, endMinuteOfDay = end_minute,
        breakMinutes = break_minutes, requirements = required ?: emptyList(),
        note = note ?: "", sortOrder = sort_order,
        creatorUserRecordName = ownerID, lastModifiedUserRecordName = ownerID,
        modificationDate = null,
    )

    /**
     * An empty name or note on the model is written as "" rather than null.
     */
    companion object {
        // Inverse of model, except creator, updater and modification date are dropped, so a round
        // trip loses them.
        fun of(t: ShiftTemplate) = GCTemplateRow(
            id = t.id, business_id = t.businessID, name = t.name,
            start_minute = t.startMinuteOfDay, end_minute = t.endMinuteOfDay,
            break_minutes = t.breakMinutes, required = t.requirements,
            note = t.note, sort_order = t.sortOrder,
        )
    }
}
