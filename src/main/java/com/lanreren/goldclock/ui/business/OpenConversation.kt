/*
 * Opening a conversation simply calls loadConversation with the same biz, peer and load-error
 * state.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ChatPeer

internal suspend fun openConversation(
    biz: String,
    peer: ChatPeer,
    loadError: MutableState<BusinessError?>,
) {
    loadConversation(biz, peer, loadError)
}
