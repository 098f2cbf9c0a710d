package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A message this device tried to send but the server hasn't confirmed.
 */
@Serializable
data class LocalChatMessage(
    val id: String,
    val body: String,
    @Serializable(with = IsoInstantSerializer::class)
    val createdAt: Instant,
    val state: State,
    /** The reason the send failed, if any. */
    val failure: String? = null,
    /** The watermark to resume from. */
    val after: Long? = null,
    /** Whether a failed send may still have arrived. */
    val mayHaveArrived: Boolean? = null,
) {
    /**
     * Stored state is written with the lowercase serial names below, so renaming a constant leaves
     * saved messages readable while changing a serial name does not.
     */
    @Serializable
    enum class State {
        @SerialName("sending") SENDING,
        @SerialName("failed") FAILED,
    }
}
