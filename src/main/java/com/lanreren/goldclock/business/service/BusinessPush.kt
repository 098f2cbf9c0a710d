package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ChatPeer

/**
 * 一条经营类推送的**负载解析**——把远端推来的 data 还原成种类、经营号及各可选字段。
 *
 * 对**无效负载返回空**（缺种类或缺经营号）；其余字段为空串时按缺省（null）处理。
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
    /** 属于群聊 / 私聊组的话（`chat.team` / `chat.dm`）。 */
    val isChat: Boolean get() = kind.startsWith("chat.")

    /** 按这条话的 `conversation` 配的对端标识；`chat.team` 不论 conversation 是什么都落到群组对端。 */
    val chatPeer: ChatPeer?
        get() = when (kind) {
            "chat.team" -> ChatPeer.Team
            "chat.dm" -> conversation?.let { ChatPeer.of(it) }
            else -> null
        }

    /** 是否涉及成员资格变化（`member` 或 `biz.closed`）。 */
    val changesMembership: Boolean get() = kind == "member" || kind == "biz.closed"

    companion object {
        /** 解析一条推送；无效（缺种类或缺经营号）返回 null。 */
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
