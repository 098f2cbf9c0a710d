package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Who produced the assignment. */
@Serializable
enum class AssignmentSource(val raw: String) {
    @SerialName("self") SELF_CLAIM("self"),
    @SerialName("manager") MANAGER("manager"),
    @SerialName("swap") SWAP("swap");

    /**
     * The SerialName tags and raw must stay equal. Serialization uses the tags, but of() matches
     * raw, so a mismatch would silently map that value to MANAGER.
     */
    companion object {
        /** Unknown raw values fall back to [MANAGER]. */
        fun of(raw: String): AssignmentSource = entries.firstOrNull { it.raw == raw } ?: MANAGER
    }
}
