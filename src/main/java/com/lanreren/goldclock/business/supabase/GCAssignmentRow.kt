/*
 * Holds one shift assignment row decoded with kotlinx serialization, reading its timestamps
 * through IsoInstantSerializer, and turns it into a domain Assignment through a computed property.
 */
package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.AssignmentSource
import com.lanreren.goldclock.business.model.IsoInstantSerializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Serialized shift assignment row. [model] maps it to an [Assignment].
 */
@Serializable
data class GCAssignmentRow(
    val shift_id: String,
    val user_id: String,
    val business_id: String,
    val role: String? = null,
    val source: String = "manager",
    val assigned_by: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val assigned_at: Instant? = null,
    @Serializable(with = IsoInstantSerializer::class) val starts_at: Instant? = null,
    val is_reinforcement: Boolean? = null
) {
    /**
     * Builds a new Assignment on each access. A null role becomes an empty string, and source
     * falls back to "manager" when the row omits it. shift_id, business_id, assigned_by and
     * assigned_at are not carried into the result.
     */
    val model get() = Assignment(
        userID = user_id,
        role = role ?: "",
        by = AssignmentSource.of(source),
        startsAt = starts_at,
        isReinforcement = is_reinforcement
    )
}
