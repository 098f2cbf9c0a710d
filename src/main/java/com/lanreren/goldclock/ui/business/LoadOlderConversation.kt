/*
 * Loads an older page of the conversation from ChatStore, stores any error except Offline in the
 * error state, then clears the loading flag whatever the outcome.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.service.ChatStore

internal suspend fun loadOlderConversation(
    biz: String,
    peer: ChatPeer,
    error: MutableState<BusinessError?>,
    loadingOlder: MutableState<Boolean>,
) {
    val err = ChatStore.loadOlder(biz, peer)
    if (err != null && err !is BusinessError.Offline) error.value = err
    loadingOlder.value = false
}
