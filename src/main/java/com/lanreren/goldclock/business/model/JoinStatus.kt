/*
 * Lists the states of a membership join, serialized as lowercase strings; raw returns that same
 * lowercase name.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class JoinStatus {
    @SerialName("pending")
    PENDING,

    @SerialName("withdrawn")
    WITHDRAWN,

    @SerialName("left")
    LEFT;

    val raw: String
        get() = name.lowercase()
}
