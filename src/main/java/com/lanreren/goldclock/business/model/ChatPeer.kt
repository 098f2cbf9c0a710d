package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/**
 * Which thread inside the chat tab is currently open.
 *  - [Team] (null [userID]) — the team group thread.
 *  - [direct] — a 1:1 thread with one specific teammate.
 *
 * Serializes to a single string key: `"team"` for [Team], the lowercased id otherwise.
 */
@Serializable(with = ChatPeerSerializer::class)
data class ChatPeer private constructor(val userID: String?) {

    /**
     * Only Team has a null userID, because of() never builds a ChatPeer with null.
     */
    val isTeam: Boolean get() = userID == null

    /** Stable key for maps and comparisons — matches the wire format. */
    val key: String
        get() = userID ?: "team"

    companion object {
        val Team = ChatPeer(null)

        /**
         * Lowercases so equality and key match ids that come through of(). Unlike of(), it does
         * not turn an empty id or "team" into Team.
         */
        fun direct(id: String): ChatPeer = ChatPeer(id.lowercase())

        /** Lowercased on the way in; null, empty or `"team"` map to [Team]. */
        fun of(peerID: String?): ChatPeer =
            peerID?.lowercase()?.takeIf { it.isNotEmpty() && it != "team" }?.let { ChatPeer(it) }
                ?: Team
    }
}
