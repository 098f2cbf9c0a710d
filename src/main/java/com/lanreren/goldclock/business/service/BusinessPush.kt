package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ChatPeer

/**
 * **Payload parsing** of one business push — turns the data pushed from the remote end back
 * into the kind, the business ID and each optional field.
 *
 * **Returns null for an invalid payload** (missing kind or missing business ID); the other
 * fields are treated as absent (null) when they are empty strings.
 */
class BusinessPush private constructor(
    val kind: String,
    val businessID: String,
    val weekKey: String?,
    val shiftID: String?,
    val conversation: String?,
    val messageID: String?,
    val reportID: String?
) {
    /** Whether this is a team-chat / direct-chat message (`chat.team` / `chat.dm`). */
    val isChat: Boolean get() = kind.startsWith("chat.")

    /**
     * The peer identifier matched to this message's `conversation`; `chat.team` lands on the team
     * peer whatever the conversation is.
     */
    val chatPeer: ChatPeer?
        get() = when (kind) {
            "chat.team" -> ChatPeer.Team
            "chat.dm" -> conversation?.let { ChatPeer.of(it) }
            else -> null
        }

    /** Whether it involves a membership change (`member` or `biz.closed`). */
    val changesMembership: Boolean get() = kind == "member" || kind == "biz.closed"

    companion object {
        /** Parses one push; returns null when invalid (missing kind or missing business ID). */
        fun of(data: Map<String, String>): BusinessPush? {
            // An empty kind is treated like a missing one, so a payload with "kind" set to "" is
            // rejected rather than parsed with a blank kind.
            val kind = data["kind"]?.takeIf { it.isNotEmpty() } ?: return null
            // Checked after kind, so a payload missing both fields returns null at the first check
            // without reading business_id.
            val businessID = data["business_id"]?.takeIf { it.isNotEmpty() } ?: return null
            // The constructor is private, so every instance passed both non-empty checks above.
            return BusinessPush(
                kind = kind,
                businessID = businessID,
                weekKey = data.text("week_key"),
                shiftID = data.text("shift_id"),
                conversation = data.text("conversation"),
                messageID = data.text("message_id"),
                reportID = data.text("report_id")
            )
        }

        /**
         * Mapping empty strings to null lets callers test optional fields only for null, since the
         * data map cannot carry a null value itself.
         */
        private fun Map<String, String>.text(key: String): String? =
            this[key]?.takeIf { it.isNotEmpty() }
    }
}
