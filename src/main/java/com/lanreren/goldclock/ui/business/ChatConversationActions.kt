/*
 * Draws the trailing actions of a chat conversation's top bar and branches on whether the peer is
 * a team. For a team it shows one mute toggle. Its icon and toast text follow the ChatStore mute
 * flag for this business, and a click goes through runChatAction. Any other peer gets an options
 * button. The button only sets the shared topMenu state to true, and a DropdownMenu that reads the
 * same state shows ChatConversationMenuContent. The caller's state holders come in through the
 * constructor and are handed on to the action runner or the menu content, so those helpers write
 * into them.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.service.ChatStore
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope

/**
 * תפריט עליון: ב-1:1 "אפשרויות", ובשיחת צוות — השתקת
 * התראות הצוות כפעולה ישירה.
 */
internal class ChatConversationActions(
    private val peer: ChatPeer, private val biz: String,
    private val scope: CoroutineScope,
    private val toast: MutableState<String?>,
    private val error: MutableState<BusinessError?>,
    private val topMenu: MutableState<Boolean>,
    private val isBlocked: Boolean, private val person: ChatPerson,
    private val title: String,
    private val loadError: MutableState<BusinessError?>,
    private val blockTarget: MutableState<ChatPerson?>
) {
    /**
     * Called like a function by the bar's row. Each branch draws a 44 dp clipped circular
     * clickable box centred on a gold icon.
     */
    @Composable
    operator fun invoke(scopeArg: RowScope) {
        if (peer.isTeam) {
            val muted = ChatStore.isTeamMuted(biz)
            // The lambda is keyed on muted so it is rebuilt after the flag changes. Otherwise a
            // stale lambda would pass the old flag and pick the wrong toast.
            val onToggle = remember(scope, muted, biz) {
                {
                    // The toast is picked from the flag before the click: muted false gives the
                    // "muted" text. ChatTeamMuteAction receives that same pre-click flag and the
                    // business id.
                    runChatAction(scope, toast, error,
                        if (!muted) s("התראות הצוות הושתקו",
                            "Team notifications muted")
                        else s("התראות הצוות פעילות",
                            "Team notifications on"),
                        ChatTeamMuteAction(muted, biz))
                }
            }
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape)
                    .clickable(onClick = onToggle),
                contentAlignment = Alignment.Center
            ) {
                // The icon shows the current state, with the crossed-out bell when muted. Its
                // description names what a click would do.
                Icon(
                    if (muted) Icons.Filled.NotificationsOff else Icons.Filled.Notifications,
                    if (muted) s("בטל השתקה", "Unmute")
                    else s("השתק התראות מהצוות", "Mute team notifications"),
                    tint = Palette.gold
                )
            }
        } else {
            val openMenu = remember { { topMenu.value = true } }
            Box {
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape)
                        .clickable(onClick = openMenu),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.MoreVert, s("אפשרויות", "Options"),
                        tint = Palette.gold)
                }
                // Both menu lambdas only write topMenu. The menu content receives the same state
                // object.
                val closeMenu = remember { { topMenu.value = false } }
                DropdownMenu(
                    expanded = topMenu.value, onDismissRequest = closeMenu
                ) {
                    ChatConversationMenuContent(
                        peer, isBlocked, scope, biz, person, title, topMenu,
                        loadError, toast, error, blockTarget
                    )
                }
            }
        }
    }
}
