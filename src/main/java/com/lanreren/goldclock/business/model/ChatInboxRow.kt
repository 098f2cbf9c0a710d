package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the chat inbox, one per 1:1 conversation (person). `peerID` is the
 * *other* side's id, read in lowercase through [LowercaseSerializer].
 * `lastAt` is an ISO-8601 instant. Mute/block state of the conversation is
 * carried on the row itself.
 */
@Serializable
data class ChatInboxRow(
    @SerialName("peer_id")
    @Serializable(with = LowercaseSerializer::class)
    val peerID: String? = null,
    val title: String = "",
    @SerialName("peer_active")
    val peerActive: Boolean = true,
    @SerialName("last_message_id")
    val lastMessageID: Long? = null,
    @SerialName("last_sender_id")
    @Serializable(with = LowercaseSerializer::class)
    val lastSenderID: String? = null,
    @SerialName("last_preview")
    val lastPreview: String? = null,
    @Serializable(with = IsoInstantSerializer::class)
    @SerialName("last_at")
    val lastAt: Instant? = null,
    val unread: Int = 0,
    val muted: Boolean = false,
    val blocked: Boolean = false,
) {
    /**
     * Derived on every read from peerID, which may be null; id follows from it.
     */
    val peer: ChatPeer get() = ChatPeer.of(peerID)

    /** Stable identity: the peer key. */
    val id: String get() = peer.key
}
