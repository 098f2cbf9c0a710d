/*
 * Renders the invite-link card inside a column: an icon with a heading, a status line, and buttons
 * that depend on whether a link exists yet. Two MutableState holders drive it: linkState holds the
 * current link, or null before one is made, and creatingLinkState marks a creation in progress.
 * Both are handed to inviteScreenMakeLink, which the create and new-link buttons call. Every
 * visible text is passed to state.s as a Hebrew and English pair.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddLink
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.service.InviteLinkService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the composable needs, including the two shared state holders. Reading their
 * value during composition makes Compose recompose this content when a link appears or creation
 * starts or ends.
 */
internal class InviteScreenColumnContent(
    private val state: ClockState,
    private val context: Context,
    private val formatter: DateTimeFormatter,
    private val en: Boolean,
    private val model: ManagerViewModel,
    private val scope: CoroutineScope,
    private val linkState: MutableState<InviteLinkService.Link?>,
    private val creatingLinkState: MutableState<Boolean>,
) {
    /**
     * Must be called with a ColumnScope receiver. The content itself is laid out in its own
     * Column, with items spaced 12 dp apart.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(Palette.gold.copy(alpha = 0.16f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Default.Link, null, tint = Palette.gold) }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        state.s("קישור הזמנה ל-24 שעות", "24-hour invite link"),
                        color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    )
                    // Shows the remaining validity once a link exists. Before that, it shows the
                    // sharing and approval instructions.
                    Text(
                        linkState.value?.let { link ->
                            // Remaining validity in whole hours, never shown as less than one.
                            val hours = maxOf(1, ((link.expiresAt - System.currentTimeMillis()) / 3_600_000).toInt())
                            // hours equal to 1 picks the "about another hour" wording. This covers
                            // anything under two hours and also expired links.
                            state.s(
                                if (hours == 1) "בתוקף עוד שעה בערך. אחרי זה הקישור מפסיק לעבוד."
                                else "בתוקף עוד $hours שעות. אחרי זה הקישור מפסיק לעבוד.",
                                if (hours == 1) "Works for about another hour, then it stops."
                                else "Works for another $hours hours, then it stops.",
                            )
                        } ?: state.s(
                            "שולחים בוואטסאפ או בהודעה. מי שאין לו את האפליקציה יקבל הצעה להוריד אותה, ואחרי ההתקנה לחיצה על הקישור פותחת את בקשת ההצטרפות. אתה מאשר כל מי שמצטרף.",
                            "Send it on WhatsApp or by message. Without the app, they're offered to download it; after installing, tapping the link opens the join request. You approve everyone who joins.",
                        ),
                        color = Palette.ivory.copy(alpha = 0.6f), fontSize = 12.sp,
                    )
                }
            }
            // let returns the Row's Unit, which is non-null. So the elvis branch runs only when
            // linkState.value is null. It then shows a single create button that spins while busy
            // and is disabled during creation or when the business is inactive.
            linkState.value?.let { link ->
                BizPrimaryButton(
                    text = state.s("שתף את הקישור", "Share the link"),
                    icon = Icons.Default.Share,
                    onClick = {
                        shareText(context, link.inviteScreenLinkMessage(state, formatter, en, model), model.business.name)
                    },
                )
                // Copy and new-link sit side by side. Each takes weight 1f, so they split the row
                // width equally.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Copies only the raw URL, not the longer message used by the share button,
                    // then confirms through model.show.
                    BizSecondaryButton(
                        text = state.s("העתק קישור", "Copy link"),
                        icon = Icons.Default.ContentCopy,
                        true,
                        onClick = {
                            copy(context, link.url)
                            model.show(state.s("הקישור הועתק", "Link copied"))
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Goes through the same creation path as the create button, sharing the same
                    // state holders, so the card updates when a new link arrives.
                    BizSecondaryButton(
                        text = state.s("קישור חדש", "New link"),
                        icon = Icons.Default.Autorenew,
                        true,
                        onClick = { inviteScreenMakeLink(scope, creatingLinkState, model, context, linkState, state, formatter, en) },
                        modifier = Modifier.weight(1f),
                    )
                }
            } ?: BizPrimaryButton(
                text = state.s("צור קישור ושתף", "Create & share a link"),
                icon = Icons.Default.AddLink,
                busy = creatingLinkState.value,
                enabled = !creatingLinkState.value && model.business.isActive,
                onClick = { inviteScreenMakeLink(scope, creatingLinkState, model, context, linkState, state, formatter, en) },
            )
        }
    }
}
