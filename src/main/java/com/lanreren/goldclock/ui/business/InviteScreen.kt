package com.lanreren.goldclock.ui.business

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.InviteLinkService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The manager's invite screen: the business code and its QR, a 24-hour link, share and a new code. */
@Composable
fun InviteScreen(model: ManagerViewModel, state: ClockState, onBack: () -> Unit) {
    val ms = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val en = state.isEnglish
    val link = remember { mutableStateOf(InviteLinkService.currentLink(model.businessID)) }
    val creatingLink = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    val confirmRegenerate = remember { mutableStateOf(false) }
    val formatter = remember(en) {
        DateTimeFormatter.ofPattern("d MMM yyyy", if (en) Locale.US else Locale("he")).withZone(ZoneId.systemDefault())
    }
    LaunchedEffect(model) { refreshInvite(model) }
    val invite = ms.value.invite
    val code = invite?.code.orEmpty()
    val joinUrl = BusinessRouter.webJoinURL(code)
    val qr = remember(joinUrl) { if (code.isEmpty()) null else qrBitmap(joinUrl) }
    BizScreen(state.s("הזמנת עובדים", "Invite staff"), onBack = onBack) {
        with(InviteScreenContent(invite, state, scope, model, link, context, formatter, en, creatingLink, code, qr, joinUrl, copied, confirmRegenerate, ms)) {
            Content()
        }
    }
    if (confirmRegenerate.value) BizConfirm(
        title = state.s("ליצור קוד חדש?", "Create a new code?"),
        message = state.s("הקוד הנוכחי יפסיק לעבוד מיד.", "The current code stops working at once."),
        confirmLabel = state.s("צור", "Create"),
        onConfirm = { scope.launch { model.regenerateInvite() } },
        onDismiss = { confirmRegenerate.value = false },
    )
    BizErrorAlert(ms.value.error) { model.clearError() }
}

/** The 24-hour link card's body. */
@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.LinkCardBody(
    state: ClockState, context: Context, dateFormatter: DateTimeFormatter, english: Boolean, model: ManagerViewModel,
    scope: CoroutineScope, linkState: MutableState<InviteLinkService.Link?>, creatingLinkState: MutableState<Boolean>,
) = with(InviteScreenColumnContent(state, context, dateFormatter, english, model, scope, linkState, creatingLinkState)) { invoke() }

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.InviteDetailsBody(
    state: ClockState, code: String, invite: com.lanreren.goldclock.business.model.Invite, dateFormatter: DateTimeFormatter,
) = with(InviteCardContent(state, code, invite, dateFormatter)) { Content() }

@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.QrBody(qr: Bitmap?, state: ClockState) =
    with(InviteQrContent(qr, state)) { Content() }

/** The three steps from a code to a member. */
@Composable
internal fun HowItWorksStepRow(state: ClockState) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf(
            state.s("העובד/ת מזין/ה את הקוד או סורק/ת את ה-QR", "The employee enters the code or scans the QR"),
            state.s("הבקשה מגיעה אליך בלשונית הצוות", "The request reaches you on the Team tab"),
            state.s("את/ה מאשר/ת ובוחר/ת תפקידים", "You approve and choose their roles"),
        ).forEachIndexed { i, step ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                LTRText("${i + 1}", 14, color = Palette.gold)
                Text(step, color = Palette.ivory.copy(alpha = 0.75f), fontSize = 13.sp)
            }
        }
    }
}

/** A QR code of [text], black on white. */
internal fun qrBitmap(text: String, size: Int = 512): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    val pixels = IntArray(size * size) { if (matrix.get(it % size, it / size)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt() }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

internal fun copy(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("GoldClock", text))
}

internal suspend fun hideCopiedLater(copied: MutableState<Boolean>) {
    delay(2000)
    copied.value = false
}

internal suspend fun refreshInvite(model: ManagerViewModel) = model.loadInvite()

/** Loads the current invite, creating one when the business has none. */
internal suspend fun createInvite(model: ManagerViewModel) = model.loadInvite()

/** Creates a new 24-hour link and, once made, opens the share sheet with it. */
internal fun inviteScreenMakeLink(
    scope: CoroutineScope, creating: MutableState<Boolean>, model: ManagerViewModel, context: Context,
    linkState: MutableState<InviteLinkService.Link?>, state: ClockState, formatter: DateTimeFormatter, en: Boolean,
) {
    creating.value = true
    scope.launch {
        val link = model.createInviteLink()
        creating.value = false
        if (link != null) {
            linkState.value = link
            shareText(context, link.inviteScreenLinkMessage(state, formatter, en, model), model.business.name)
        }
    }
}

internal fun InviteLinkService.Link.inviteScreenLinkMessage(
    state: ClockState, formatter: DateTimeFormatter, en: Boolean, model: ManagerViewModel,
): String {
    val until = formatter.format(Instant.ofEpochMilli(expiresAt))
    return if (en) "Join the ${model.business.name} team on Money Clock: $url\n(The link works for 24 hours, until $until.)"
    else "הצטרפות לצוות של ${model.business.name} בשעון הכסף: $url\n(הקישור בתוקף 24 שעות, עד $until.)"
}
