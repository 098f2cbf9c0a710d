/*
 * Passes a chat person's id and name, with biz, to ChatStore.block.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.service.ChatStore

/** Block the user */
internal suspend fun blockPerson(p: ChatPerson, biz: String) {
    ChatStore.block(p.id, p.name, biz)
}
