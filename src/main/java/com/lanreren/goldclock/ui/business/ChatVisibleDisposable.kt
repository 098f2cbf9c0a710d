package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.service.ChatStore

/** Remove from being visible */
internal fun DisposableEffectScope.chatVisibleDisposable(biz: String, peer: ChatPeer): DisposableEffectResult =
    onDispose { ChatStore.clearVisible(biz, peer) }
