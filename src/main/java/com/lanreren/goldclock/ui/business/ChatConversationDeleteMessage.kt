/*
 * Deletes a chat message through ChatStore, scoped by the business key and the conversation peer.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.service.ChatStore

/** Delete the message */
internal suspend fun deleteMessage(m: ChatMessage, biz: String, peer: ChatPeer) {
    ChatStore.delete(m, biz, peer)
}
