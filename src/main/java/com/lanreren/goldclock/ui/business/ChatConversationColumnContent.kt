/*
 * Lays out a chat conversation as a Compose column, with an optional error banner on top and the
 * message list below it. Every piece of screen state comes in through the constructor as State or
 * MutableState objects, so the caller owns that state and this class only reads or writes it. The
 * banner's retry button launches retryLoad on the given scope, and dismissing the banner sets
 * loadError to null. All other state is handed straight to ChatListContent.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BlockedPerson
import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.LocalChatMessage
import com.lanreren.goldclock.business.service.ChatThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Conversation column UI */
internal class ChatConversationColumnContent(
    private val loadError: MutableState<BusinessError?>, private val scope: CoroutineScope,
    private val biz: String, private val peer: ChatPeer, private val list: LazyListState,
    private val thread: ChatThread, private val en: Boolean, private val ctx: Context,
    private val context: ChatContext, private val blockedList: State<List<BlockedPerson>>,
    private val firstLoadDone: MutableState<Boolean>, private val loadingOlder: MutableState<Boolean>,
    private val error: MutableState<BusinessError?>, private val menuFor: MutableState<Long?>,
    private val toast: MutableState<String?>, private val reportTarget: MutableState<ChatMessage?>,
    private val blockTarget: MutableState<ChatPerson?>, private val deleteTarget: MutableState<ChatMessage?>,
    private val failedTarget: MutableState<LocalChatMessage?>,
) {

    @Composable
    operator fun invoke(bizScreen: ColumnScope) {
        Column(Modifier.fillMaxSize()) {
            // The banner shows only while loadError is non-null, and reading value here makes a
            // change to it recompose this column.
            loadError.value?.let { e ->
                Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                    // Retry runs in a coroutine on scope, outside composition, while the trailing
                    // lambda only clears loadError, which hides the banner without retrying.
                    BizErrorBanner(e, { scope.launch { retryLoad(biz, peer, loadError) } }) { loadError.value = null }
                }
            }
            // weight(1f) gives the list all the height the banner leaves, so the banner pushes the
            // list down instead of covering it.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // These arguments are positional, so their order must match ChatListContent's
                // parameter order.
                ChatListContent(
                    list, peer, thread, scope, biz, en, ctx, context, blockedList, firstLoadDone,
                    loadingOlder, error, menuFor, toast, reportTarget, blockTarget, deleteTarget, failedTarget,
                )
            }
        }
    }
}
