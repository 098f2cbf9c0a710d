package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A report: a reporter flagged an author's message. */
@Serializable
data class ChatReport(
    val id: Long,
    @SerialName("created_at") @Serializable(with = IsoInstantSerializer::class) val createdAt: Instant,
    @SerialName("message_id") val messageID: Long? = null,
    @SerialName("message_exists") val messageExists: Boolean = false,
    @SerialName("was_direct") val wasDirect: Boolean = false,
    val body: String = "",
    val reason: String? = null,
    @SerialName("author_id") @Serializable(with = LowercaseSerializer::class) val authorID: String? = null,
    @SerialName("author_name") val authorName: String = "",
    @SerialName("reporter_id") @Serializable(with = LowercaseSerializer::class) val reporterID: String? = null,
    @SerialName("reporter_name") val reporterName: String = "",
)
