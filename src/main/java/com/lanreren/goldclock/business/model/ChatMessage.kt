package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message in a chat thread, decoded from its snake_case wire form:
 *
 *   id · business_id · sender_id · sender_name · recipient_id (nullable)
 *   · body · created_at · is_mine · can_delete
 *
 * `is_mine` and `can_delete` are read from the payload rather than derived on the client.
 */
@Serializable
data class ChatMessage(
    val id: Long,
    @SerialName("business_id") @Serializable(with = LowercaseSerializer::class) val businessID: String = "",
    @SerialName("sender_id") @Serializable(with = LowercaseSerializer::class) val senderID: String = "",
    @SerialName("sender_name") val senderName: String = "",
    @SerialName("recipient_id") @Serializable(with = LowercaseSerializer::class) val recipientID: String? = null,
    val body: String = "",
    @SerialName("created_at") @Serializable(with = IsoInstantSerializer::class) val createdAt: Instant,
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("can_delete") val canDelete: Boolean = false,
)
