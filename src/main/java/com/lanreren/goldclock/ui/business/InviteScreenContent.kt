/*
 * Builds the manager's invite screen from values the caller has already worked out: the invite,
 * its code, the QR bitmap and the join URL, plus MutableState flags that the caller owns.
 * Content() branches on whether an invite exists. With one, it renders the details, the QR and the
 * action buttons; without one, it switches on the invite load status read from ms. Button handlers
 * either write back into the shared flags (copied, confirmRegenerate) or launch suspend calls on
 * the supplied scope, so the caller sees those changes. Sharing goes through the top-level
 * shareInviteIntent, which builds the invite text and attaches the QR as a PNG when one exists.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.service.InviteLinkService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.time.format.DateTimeFormatter

/**
 * Content of the manager's Invite screen: intro, link card, and either the
 * invite code, QR and sharing actions, or the empty / loading states when
 * there is no invite.
 */
internal class InviteScreenContent(
    private val invite: Invite?,
    private val state: ClockState,
    private val scope: CoroutineScope,
    private val model: ManagerViewModel,
    private val link: MutableState<InviteLinkService.Link?>,
    private val context: Context,
    private val dateFormatter: DateTimeFormatter,
    private val english: Boolean,
    private val creatingLink: MutableState<Boolean>,
    private val code: String,
    private val qr: Bitmap?,
    private val joinUrl: String,
    private val copied: MutableState<Boolean>,
    private val confirmRegenerate: MutableState<Boolean>,
    private val ms: State<ManagerState>,
) {

    /**
     * Declared as a ColumnScope extension, so it can only be called inside a parent Column. The
     * inner Column spaces every card and stack 20 dp apart.
     */
    @Composable
    fun ColumnScope.Content() {
        // The null test on this local decides the whole layout: detail cards and actions when
        // there is an invite, and status placeholders otherwise.
        val activeInvite = invite
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            IntroHeader(state)
            LinkCard()
            if (activeInvite != null) {
                BusinessCodeCard(activeInvite)
                QrCard()
                InviteActionsStack(activeInvite)
            } else {
                EmptyOrLoadingState()
            }
        }
    }

    /** Icon, title and helper text. */
    @Composable
    private fun IntroHeader(state: ClockState) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The content description is null, so this decorative icon is left out of
            // accessibility announcements.
            Icon(Icons.Filled.PersonAdd, null, Modifier.padding(top = 6.dp).size(36.dp), tint = Palette.gold)
            Text(
                state.s("הזמן את הצוות", "Invite your team"),
                color = Palette.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                state.s(
                    "שתף את הקוד או את ה-QR. עובדים מזינים אותו במסך ״הצטרפות לעסק״ ואתה מאשר אותם.",
                    "Share the code or the QR. Staff enter it on the \u201CJoin a Business\u201D screen and you approve them.",
                ),
                color = Palette.ivory.copy(alpha = 0.6f), fontSize = 14.sp, textAlign = TextAlign.Center,
            )
        }
    }

    /** Staff-join link card; highlighted when a link exists. */
    @Composable
    private fun LinkCard() {
        // Reading .value during composition subscribes this card to link changes. Reading it once
        // also gives the highlight flag and the body the same value.
        val currentLink = link.value
        BizCard(currentLink != null, 16) {
            // The MutableStates themselves are passed rather than their values, so LinkCardBody
            // can set the link and the creating flag directly.
            LinkCardBody(
                state = state,
                context = context,
                dateFormatter = dateFormatter,
                english = english,
                model = model,
                scope = scope,
                linkState = link,
                creatingLinkState = creatingLink,
            )
        }
    }

    /** Invite code details card; highlighted while the invite is usable. */
    @Composable
    private fun BusinessCodeCard(active: Invite) {
        // The highlight follows active.isUsable, the same flag that enables Share and shows the
        // red warning in InviteActionsStack.
        BizCard(active.isUsable, 18) {
            InviteDetailsBody(
                state = state,
                code = code,
                invite = active,
                dateFormatter = dateFormatter,
            )
        }
    }

    /** The QR code card. */
    @Composable
    private fun QrCard() {
        // No highlight flag is given here, only the padding.
        BizCard(padding = 18) {
            QrBody(
                qr = qr,
                state = state,
            )
        }
    }

    /** Share, copy and regenerate actions, followed by the "how it works" section. */
    @Composable
    private fun InviteActionsStack(active: Invite) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Share intent with optional QR attachment — `FileProvider`
            // needs a real file URI, so we render the bitmap to a PNG
            // under the app's reports cache first.
            BizPrimaryButton(
                text = state.s("שתף קוד ו-QR", "Share code & QR"),
                icon = Icons.Filled.Share,
                enabled = active.isUsable,
            ) {
                // This only runs while active.isUsable is true, because the button is disabled
                // otherwise.
                shareInviteIntent(
                    invite = active,
                    model = model,
                    context = context,
                    dateFormatter = dateFormatter,
                    code = code,
                    joinUrl = joinUrl,
                    qr = qr,
                    languageEnglish = english,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both the label and the icon read copied.value, so setting it to true switches
                // the button to its Copied look until the flag goes back to false.
                BizSecondaryButton(
                    text = state.s(
                        if (copied.value) "הועתק" else "העתק קוד",
                        if (copied.value) "Copied" else "Copy code",
                    ),
                    icon = if (copied.value) Icons.Filled.Check else Icons.Filled.ContentCopy,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                ) {
                    // The copy call comes first, then the flag and the message, so the
                    // confirmation follows the copy.
                    copy(context, code)
                    copied.value = true
                    model.show(state.s("הקוד הועתק", "Code copied"))
                    // Each tap launches a separate job on the caller's scope, so quick repeated
                    // taps start several hideCopiedLater calls.
                    scope.launch { hideCopiedLater(copied) }
                }
                // The button stays enabled in both cases. Only its tint changes, turning gold when
                // the code is not usable so it stands out as the next step.
                BizSecondaryButton(
                    text = state.s("קוד חדש", "New code"),
                    icon = Icons.Filled.Autorenew,
                    enabled = true,
                    tint = if (active.isUsable) Palette.ivory else Palette.gold,
                    modifier = Modifier.weight(1f),
                ) {
                    // This only raises the confirmation flag. Regeneration is left to whatever
                    // observes confirmRegenerate.
                    confirmRegenerate.value = true
                }
            }
            // This uses the same condition as the gold tint above, so the warning and the
            // highlighted New code button appear together.
            if (!active.isUsable) {
                Text(
                    state.s(
                        "הקוד הזה כבר לא עובד. צור קוד חדש כדי להמשיך להזמין עובדים.",
                        "This code no longer works. Create a new one to keep inviting staff.",
                    ),
                    color = Palette.red, fontSize = 12.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // This Column is a sibling emitted into the 20 dp Column from Content. The how-it-works
        // section therefore sits 20 dp below the actions, not 10.
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BizSectionHeader(state.s("איך זה עובד", "HOW IT WORKS"))
            BizCard { HowItWorksStepRow(state) }
        }
    }

    /** No-invite branch — retry on failure, create-code prompt once loaded, spinner while loading. */
    @Composable
    private fun EmptyOrLoadingState() {
        // The status is read from ms.value inside composition, so a change of inviteLoad
        // recomposes this branch.
        val status = ms.value.inviteLoad
        // Any status other than FAILED or LOADED falls through to the spinner.
        when (status) {
            LoadState.FAILED -> {
                BizEmptyState(
                    icon = Icons.Filled.WifiOff,
                    title = state.s("לא הצלחנו לטעון את הקוד", "Couldn't load the code"),
                    message = state.s(
                        "בדוק את החיבור ונסה שוב. הקוד הקיים ממשיך לעבוד.",
                        "Check your connection and try again. The existing code keeps working.",
                    ),
                )
                // Each tap launches refreshInvite on scope. Unlike the Create code button, no busy
                // flag is passed here.
                BizSecondaryButton(
                    text = state.s("נסה שוב", "Try again"),
                    icon = Icons.Filled.Refresh,
                ) { scope.launch { refreshInvite(model) } }
            }
            LoadState.LOADED -> {
                BizEmptyState(
                    icon = Icons.Filled.QrCode,
                    title = state.s("אין קוד הזמנה פעיל", "No active invite code"),
                    message = state.s("צור קוד חדש כדי להזמין עובדים.", "Create a new code to invite staff."),
                )
                // busy mirrors ms.value.isBusy at composition time, and the tap launches
                // createInvite on the caller's scope.
                BizPrimaryButton(
                    text = state.s("צור קוד", "Create code"),
                    icon = Icons.Filled.AutoAwesome,
                    busy = ms.value.isBusy,
                ) { scope.launch { createInvite(model) } }
            }
            else -> Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Palette.gold)
            }
        }
    }
}

/** Writes the QR to a cache file so FileProvider can hand it to a system
 * Share intent together with the invite text; without a QR only the text
 * is shared. */
private fun shareInviteIntent(
    invite: Invite,
    model: ManagerViewModel,
    context: Context,
    dateFormatter: DateTimeFormatter,
    code: String,
    joinUrl: String,
    qr: Bitmap?,
    languageEnglish: Boolean,
) {
    // This uses the same formatter that InviteDetailsBody receives, so both format expiresAt with
    // one pattern.
    val expires = dateFormatter.format(invite.expiresAt)
    // There are two fixed templates, chosen by languageEnglish. Each puts the business name, code,
    // join URL and expiry date on separate lines.
    val text = if (languageEnglish) {
        "Join the ${model.business.name} team on Money Clock.\n" +
            "Business code: $code\n" +
            "Open: $joinUrl\n" +
            "Valid until $expires."
    } else {
        "הצטרף לצוות של ${model.business.name} באפליקציית שעון הכסף.\n" +
            "קוד העסק: $code\n" +
            "פתיחה: $joinUrl\n" +
            "בתוקף עד $expires."
    }
    if (qr != null) {
        // mkdirs returns false when the folder already exists, and its result is ignored, so an
        // existing folder is simply reused.
        val dir = File(context.cacheDir, "reports").apply { mkdirs() }
        // The file name depends only on the code, so sharing the same code again overwrites the
        // earlier PNG. For example, code ABC123 always writes invite-ABC123.png.
        val file = File(dir, "invite-$code.png")
        // use closes the stream even if compress throws. The quality value of 100 has no effect
        // for PNG, which is lossless.
        file.outputStream().use { qr.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // getUriForFile throws IllegalArgumentException unless this authority matches a declared
        // FileProvider whose configured paths cover the reports folder.
        val uri = FileProvider.getUriForFile(context, "com.lanreren.goldclock.files", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // Without this read grant, the app that receives the intent cannot open the content
            // URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // createChooser shows the system picker every time, with the business name as its title.
        context.startActivity(Intent.createChooser(intent, model.business.name))
    } else {
        // This is the text-only path, and it passes the same business name as the title.
        shareText(context, text, model.business.name)
    }
}
