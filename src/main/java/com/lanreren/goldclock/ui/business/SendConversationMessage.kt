/*
 * Suspends on ChatStore.send, passing the text, business id, peer and language flag unchanged.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.service.ChatStore

/** שליחת הודעה בשיחה. */
internal suspend fun sendConversationMessage(
    text: String, biz: String, peer: ChatPeer, en: Boolean
) {
    ChatStore.send(text, biz, peer, en)
}
