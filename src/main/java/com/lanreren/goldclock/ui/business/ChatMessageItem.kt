/*
 * Renders the chat row at one index of a thread, for use as a lazy list item. The row shows a
 * centered day label when the message starts a new day, then the bubble, aligned to the end for
 * own messages and to the start for others. A long press writes the message id into the shared
 * menuFor state, and each row's dropdown opens only when that state equals its own id. Dismissing
 * the menu sets menuFor back to null.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.BlockedPerson
import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.service.ChatThread
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appChip
import kotlinx.coroutines.CoroutineScope

/**
 * All state is passed in, so one instance can serve every index; the data for each row is read
 * from thread.messages on each call.
 */
internal class ChatMessageItem(
    private val thread: ChatThread,
    private val en: Boolean,
    private val peer: ChatPeer,
    private val maxBubble: Float,
    private val menuFor: MutableState<Long?>,
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val context: ChatContext,
    private val toast: MutableState<String?>,
    private val reportTarget: MutableState<ChatMessage?>,
    private val blockedList: State<List<BlockedPerson>>,
    private val blockTarget: MutableState<ChatPerson?>,
    private val deleteTarget: MutableState<ChatMessage?>
) {
    /**
     * The opt-in is for combinedClickable, used below.
     */
    @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
    @Composable operator fun invoke(lazyItemScope: LazyItemScope, idx: Int) {
                val msg = thread.messages[idx]
                // getOrNull returns null for idx 0, so the first message always gets a day label.
                val prev = thread.messages.getOrNull(idx - 1)
                // If sameDay is false for the previous and current timestamps, the label is drawn
                // above this message.
                val newDay = prev == null || !ChatFormat.sameDay(prev.createdAt, msg.createdAt)
                Column {
                    if (newDay) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                ChatFormat.day(msg.createdAt, en),
                                Modifier
                                    .appChip(radius = 10)
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                                color = Palette.soft(0.6f),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    // The full-width box lets contentAlignment place own messages at CenterEnd and
                    // others at CenterStart.
                    Box(
                        Modifier.fillMaxWidth(),
                        contentAlignment = if (msg.isMine) Alignment.CenterEnd else Alignment.CenterStart
                    ) {
                        // In team chats, others' messages show the sender when the sender changes or a new day starts
                        val showSender =
                            peer.isTeam && !msg.isMine && (prev == null || prev.senderID != msg.senderID || newDay)
                        // combinedClickable requires an onClick, so it gets an empty lambda; only
                        // a long press acts, opening the menu for this id.
                        MessageBubble(
                            msg = msg,
                            showSender = showSender,
                            maxBubble = maxBubble,
                            modifier = Modifier.combinedClickable(
                                onClick = { },
                                onLongClick = { menuFor.value = msg.id }
                            )
                        )
                        // Every row builds a DropdownMenu, but one shared menuFor value decides
                        // which row's menu is expanded, and null hides them all.
                        DropdownMenu(
                            expanded = menuFor.value == msg.id,
                            onDismissRequest = { menuFor.value = null }) {
                            // The menu gets the same shared states as this row, so it can close
                            // itself or set the toast, report, block or delete target.
                            ChatMessageMenu(
                                ctx,
                                msg,
                                scope,
                                context,
                                menuFor,
                                toast,
                                reportTarget,
                                blockedList,
                                blockTarget,
                                deleteTarget
                            )
                        }
                    }
                }
    }
}
