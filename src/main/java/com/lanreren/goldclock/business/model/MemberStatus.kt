/*
 * Enumerates member statuses, each serialized as its lowercase name.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MemberStatus {
    @SerialName("approved")
    APPROVED,

    @SerialName("rejected")
    REJECTED,

    @SerialName("removed")
    REMOVED,
    ;

    val raw: String get() = name.lowercase()
}
