package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Two-state lifecycle of a schedule: draft or published. */
@Serializable
enum class ScheduleStatus {
    @SerialName("draft") DRAFT,
    @SerialName("published") PUBLISHED;

    /**
     * Lowercasing the enum name gives the same text as each serial name, so raw and the JSON value
     * stay equal while names stay single words.
     */
    val raw: String get() = name.lowercase()
}
