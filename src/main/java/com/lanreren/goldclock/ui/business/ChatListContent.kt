/*
 * Draws the chat thread as one lazy list: a header item first, then one row per confirmed message
 * in thread.messages, then one end-aligned row per pending outbox message. The bubble width limit
 * comes from the width the list gets. The many state holders passed in are handed on to the child
 * rows, which write to them to open menus, dialogs and toasts. Failed outbox rows write to
 * failedTarget when tapped.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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

/**
 * The scrolling message list: the header, the confirmed messages, and any
 * outbox rows.
 */
@Composable
internal fun ChatListContent(
    list: LazyListState,
    peer: ChatPeer,
    thread: ChatThread,
    scope: CoroutineScope,
    biz: String,
    en: Boolean,
    ctx: Context,
    context: ChatContext,
    blockedList: State<List<BlockedPerson>>,
    firstLoadDone: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>,
    error: MutableState<BusinessError?>,
    menuFor: MutableState<Long?>,
    toast: MutableState<String?>,
    reportTarget: MutableState<ChatMessage?>,
    blockTarget: MutableState<ChatPerson?>,
    deleteTarget: MutableState<ChatMessage?>,
    failedTarget: MutableState<LocalChatMessage?>
) {
    // BoxWithConstraints exposes maxWidth, so the bubble limit follows the space this list is
    // given rather than the screen size.
    BoxWithConstraints {
        // For example, a maxWidth of 360.dp gives 280.8.dp. Confirmed messages receive the raw
        // float through .value, while pending bubbles receive the Dp itself.
        val maxBubble = maxWidth * 0.78f
        LazyColumn(
            Modifier.fillMaxSize(), state = list,
            contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The header is always the first item and shares the first-load, older-page loading
            // and error state with the rest of the screen.
            item(key = "header") { ChatHeader(peer, thread, scope, biz, firstLoadDone, loadingOlder, error) }
            // Rows are keyed by message id, so each row keeps its state when messages are added or
            // removed around it. LazyColumn throws on duplicate keys, so ids must be unique across
            // the header, the messages and the outbox.
            items(
                thread.messages.size,
                key = { i -> thread.messages[i].id }
            ) { i ->
                ChatMessageItem(thread, en, peer, maxBubble.value, menuFor, ctx, scope, context, toast,
                    reportTarget, blockedList, blockTarget, deleteTarget)(this, i)
            }
            // The outbox is read once here, so the item count and the key lookups in this list use
            // the same list.
            val outbox = thread.outbox
            items(outbox.size, key = { i -> outbox[i].id }) { i ->
                val message = outbox[i]
                // CenterEnd puts pending messages on the end side, the same side as the user's own
                // messages. remember(message) keeps the click lambda until the message object
                // changes.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // Only failed messages can be tapped to open the retry choice
                    PendingBubble(message, maxBubble, Modifier.clickable(
                        enabled = message.state == LocalChatMessage.State.FAILED,
                        onClick = remember(message) { { failedTarget.value = message } }
                    ))
                }
            }
        }
    }
}
