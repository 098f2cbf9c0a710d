package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Lifecycle state of a work shift, serialized by its lowercase name.
 */
@Serializable
enum class ShiftStatus {
    @SerialName("draft")
    DRAFT,

    @SerialName("published")
    PUBLISHED,

    @SerialName("cancelled")
    CANCELLED,
    ;

    /**
     * Matches the serial names only while each SerialName equals the constant's lowercased name.
     */
    val raw: String
        get() = name.lowercase()
}
