/*
 * Draws the bottom bar of a chat conversation. When a cannot-write reason is given, it shows that
 * reason with an icon and, for a blocked peer with a known user ID, an Unblock action. Otherwise
 * it shows a Composer bound to the shared draft state. The caller owns the mutable states passed
 * in, and the unblock and send paths write back into them.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A null cannotWrite means writing is allowed and the composer is shown; any non-null text is
 * displayed as the reason writing is blocked.
 */
internal class ChatConversationFooter(
    private val cannotWrite: String?,
    private val peer: ChatPeer,
    private val scope: CoroutineScope,
    private val biz: String,
    private val en: Boolean,
    private val isBlocked: Boolean,
    private val loadError: MutableState<BusinessError?>,
    private val toast: MutableState<String?>,
    private val error: MutableState<BusinessError?>,
    private val draft: MutableState<String>,
) {
    /**
     * As an invoke operator, an instance can be called directly, like footer(), from inside
     * another composable.
     */
    @Composable
    operator fun invoke() {
        val cannotWriteReason = cannotWrite
        if (cannotWriteReason != null) {
            // Writing isn't possible: show the reason instead of a composer,
            // plus, for a peer we've blocked, an Unblock action.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Palette.fill(0.06f))
                    .imePadding()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The hand icon marks a blocked peer; the lock covers every other reason writing
                // is unavailable.
                Icon(
                    if (isBlocked) Icons.Filled.PanTool else Icons.Filled.Lock,
                    contentDescription = null,
                    Modifier.size(16.dp),
                    tint = Palette.soft(0.55f),
                )
                // Weight 1f makes the reason text take the leftover row width, which pushes
                // Unblock to the far end.
                Text(cannotWriteReason, Modifier.weight(1f), color = Palette.soft(0.70f), fontSize = 13.sp)
                val userID = peer.userID
                // A blocked peer with a null userID still shows the reason but gets no Unblock
                // action.
                if (isBlocked && userID != null) {
                    // The lambda is rebuilt only when scope, biz, peer or userID changes, so
                    // recompositions with the same values reuse it.
                    val onUnblock =
                        remember(scope, biz, peer, userID) { { scope.unblockConversation(biz, peer, loadError, toast, error, userID) } }
                    Text(
                        s("ביטול חסימה", "Unblock"),
                        Modifier.clickable(onClick = onUnblock),
                        color = Palette.gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        } else {
            // Reads and writes go through the shared draft state, so the owner sees each edit.
            var draft by this.draft
            val onDraftChange = remember { { t: String -> draft = t } }
            // Clear the field right away and send the captured text in the background.
            val onSend: () -> Unit =
                remember(scope, biz, peer, en) {
                    {
                        // The text is captured before clearing: with draft "hi", text becomes
                        // "hi", the field becomes "", and "hi" is sent; swapping the two lines
                        // would send "".
                        val text = draft
                        draft = ""
                        // The send runs in the supplied scope, so the tap returns at once and the
                        // cleared field shows before sending finishes.
                        scope.launch { sendConversationMessage(text, biz, peer, en) }
                    }
                }
            Composer(peer, draft, onDraftChange, onSend)
        }
    }
}
