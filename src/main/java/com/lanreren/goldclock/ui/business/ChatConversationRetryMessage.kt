/*
 * Resends a local chat message by passing its id, the business key, the peer and the en flag to
 * ChatStore.retry.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.LocalChatMessage
import com.lanreren.goldclock.business.service.ChatStore

/** Resend the message */
internal suspend fun retryMessage(m: LocalChatMessage, biz: String, peer: ChatPeer, en: Boolean) {
    ChatStore.retry(m.id, biz, peer, en)
}
