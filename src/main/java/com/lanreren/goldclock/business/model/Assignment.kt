package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * startsAt is optional and defaults to null. When present it goes through IsoInstantSerializer,
 * because kotlinx.serialization has no built-in Instant serializer.
 */
@Serializable
data class Assignment(
    val userID: String,
    val role: String,
    val by: AssignmentSource,
    @Serializable(with = IsoInstantSerializer::class)
    val startsAt: Instant? = null,
    /**
     * Whether this person is a reinforcement rather than a primary.
     * Null means false.
     */
    val isReinforcement: Boolean? = null,
) {
    /** Convenience read: null collapses to false. */
    val reinforcement: Boolean get() = isReinforcement == true
}
