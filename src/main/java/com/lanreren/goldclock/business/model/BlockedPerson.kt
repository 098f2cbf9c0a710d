/*
 * Models a blocked member for serialization, mapping snake_case keys and passing the user ID
 * through LowercaseSerializer and the block time through IsoInstantSerializer.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A member the current user has blocked.
 */
@Serializable
data class BlockedPerson(
    @Serializable(with = LowercaseSerializer::class)
    @SerialName("user_id")
    val userID: String,
    @SerialName("display_name")
    val displayName: String = "",
    @Serializable(with = IsoInstantSerializer::class)
    @SerialName("blocked_at")
    val blockedAt: Instant? = null,
) {
    /**
     * Has no backing field, so serialization skips it; it always returns userID.
     */
    val id: String get() = userID
}
