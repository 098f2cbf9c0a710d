/*
 * Defines four work states that serialize as, and report through raw, the same strings.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Work status; serialized as its lowercase name. */
@Serializable
enum class WorkStatus {
    @SerialName("working") WORKING,
    @SerialName("paused") PAUSED,
    @SerialName("done") DONE,
    @SerialName("removed") REMOVED;

    /**
     * Lowercases the constant's name, so REMOVED gives "removed", the same string as its
     * SerialName.
     */
    val raw: String get() = name.lowercase()
}
