package com.lanreren.goldclock.ui.business

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BlockedPerson
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.ChatLimits
import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.ChatReport
import com.lanreren.goldclock.business.model.ChatTarget
import com.lanreren.goldclock.business.model.LocalChatMessage
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.ChatService
import com.lanreren.goldclock.business.service.ChatStore
import com.lanreren.goldclock.business.service.ChatThread
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The chat of one business: the inbox, one conversation, or (owner) the reported messages. */
@Composable
fun ChatScreen(business: Business, state: ClockState, target: ChatTarget, onOpen: (ChatTarget) -> Unit, onClose: () -> Unit) {
    val snapshot = BusinessCache.snapshot(business.id)
    val me = BusinessSyncCoordinator.me.orEmpty()
    val isOwner = TrustPolicy.isOwner(me, business)
    val members = snapshot?.members.orEmpty()
    val context = ChatContext(business, me, isOwner, isOwner || members.any { it.userRecordID == me && it.isManager },
        ChatContext.people(members, business, me) { snapshot?.displayName(it).orEmpty() })
    when (target) {
        ChatTarget.Inbox -> ChatInboxScreen(context, state, onOpen, onClose)
        ChatTarget.Reports -> ChatReportsScreen(context, state) { onOpen(ChatTarget.Inbox) }
        is ChatTarget.Conversation -> ChatConversationScreen(context, state, target.peer) { onOpen(ChatTarget.Inbox) }
    }
}

@Composable
private fun ChatInboxScreen(context: ChatContext, state: ClockState, onOpen: (ChatTarget) -> Unit, onClose: () -> Unit) {
    val biz = context.businessID
    val inboxes = ChatStore.inboxes.collectAsState().value
    val error = remember { mutableStateOf<BusinessError?>(null) }
    LaunchedEffect(biz) { ChatStore.prepare(biz); error.value = ChatStore.refreshInbox(biz) }
    val rows = inboxes[biz].orEmpty()
    BizScreen(state.s("צ'אט", "Chat"), onBack = onClose) {
        error.value?.let { e -> BizErrorBanner(e, null) { error.value = null } }
        val peers = listOf(ChatPeer.Team) + (rows.map { it.peer } + context.people.map { ChatPeer.direct(it.id) }).filter { !it.isTeam }.distinct()
        peers.forEach { peer ->
            val row = rows.firstOrNull { it.peer == peer }
            val title = if (peer.isTeam) state.s("הצוות", "The team")
            else row?.title?.ifEmpty { null } ?: context.person(peer.key)?.name ?: peer.key
            BizCard(modifier = Modifier.clickable { onOpen(ChatTarget.Conversation(peer)) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(title, color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        row?.lastPreview?.let { Text(it, color = Palette.soft(0.6f), fontSize = 12.sp, maxLines = 1) }
                    }
                    if ((row?.unread ?: 0) > 0) BizChip(ChatStore.badgeText(row!!.unread), Palette.gold, true)
                }
            }
        }
        if (context.isOwner) BizSecondaryButton(state.s("הודעות שדווחו", "Reported messages"), Icons.Default.Flag, fullWidth = true) {
            onOpen(ChatTarget.Reports)
        }
    }
}

@Composable
private fun ChatConversationScreen(context: ChatContext, state: ClockState, peer: ChatPeer, onBack: () -> Unit) {
    val biz = context.businessID
    val en = state.isEnglish
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val threads = ChatStore.threads.collectAsState().value
    val thread = threads[ChatStore.threadKey(biz, peer)] ?: ChatThread()
    val blockedList = ChatStore.blocked.collectAsState()
    val loadError = remember { mutableStateOf<BusinessError?>(null) }
    val firstLoadDone = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<BusinessError?>(null) }
    val menuFor = remember { mutableStateOf<Long?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    val reportTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val blockTarget = remember { mutableStateOf<ChatPerson?>(null) }
    val deleteTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val failedTarget = remember { mutableStateOf<LocalChatMessage?>(null) }
    val topMenu = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val person = context.person(peer.key) ?: ChatPerson(peer.key, peer.key)
    val title = if (peer.isTeam) state.s("הצוות", "The team") else person.name
    val isBlocked = !peer.isTeam && ChatStore.isBlocked(peer.key)
    LaunchedEffect(biz, peer) {
        ChatStore.prepare(biz)
        ChatStore.setVisible(biz, peer)
        openConversation(biz, peer, loadError)
        firstLoadDone.value = true
    }
    DisposableEffect(biz, peer) { chatVisibleDisposable(biz, peer) }
    BizScreen(title, onBack = onBack, scrollable = false, trailing = {
        Row { ChatConversationActions(peer, biz, scope, toast, error, topMenu, isBlocked, person, title, loadError, blockTarget)(this) }
    }) {
        Box(Modifier.weight(1f)) {
            ChatConversationColumnContent(loadError, scope, biz, peer, rememberLazyListState(), thread, en, ctx, context, blockedList,
                firstLoadDone, loadingOlder, error, menuFor, toast, reportTarget, blockTarget, deleteTarget, failedTarget)(this@BizScreen)
        }
        val cannotWrite = if (isBlocked) state.s("חסמת את $title", "You blocked $title") else null
        ChatConversationFooter(cannotWrite, peer, scope, biz, en, isBlocked, loadError, toast, error, draft)()
    }
    toast.value?.let { BizToastView(it) }
    BizErrorAlert(error.value) { error.value = null }
    reportTarget.value?.let { m ->
        val name = context.person(m.senderID)?.name ?: m.senderName
        val reason = remember(m.id) { mutableStateOf<Int?>(null) }
        val details = remember(m.id) { mutableStateOf("") }
        val alsoBlock = remember(m.id) { mutableStateOf(false) }
        val sending = remember(m.id) { mutableStateOf(false) }
        BizSheet(state.s("דיווח על הודעה", "Report a message"), { reportTarget.value = null }) {
            with(ChatReportSheetContent(name, context, scope, m, { blocked ->
                reportTarget.value = null
                toast.value = if (blocked) s("דווח ונחסם", "Reported and blocked") else s("הדיווח נשלח", "Report sent")
            }, reportReasons, reason, details, alsoBlock, sending, error)) { invoke() }
        }
    }
    blockTarget.value?.let { p ->
        BizConfirm(s("לחסום את ${p.name}?", "Block ${p.name}?"), s("ההודעות שלו/ה יוסתרו ממך.", "Their messages are hidden from you."),
            s("חסום", "Block"), onConfirm = { runChatAction(scope, toast, error, s("נחסם", "Blocked")) { blockPerson(p, biz) } },
            onDismiss = { blockTarget.value = null })
    }
    deleteTarget.value?.let { m ->
        BizConfirm(s("למחוק את ההודעה?", "Delete the message?"), null, s("מחק", "Delete"),
            onConfirm = { runChatAction(scope, toast, error, s("ההודעה נמחקה", "Message deleted")) { deleteMessage(m, biz, peer) } },
            onDismiss = { deleteTarget.value = null })
    }
    failedTarget.value?.let { m ->
        BizConfirm(s("ההודעה לא נשלחה", "The message wasn't sent"), m.failure, s("שלח שוב", "Send again"), destructive = false,
            onConfirm = { scope.launch { retryMessage(m, biz, peer, en) } },
            onDismiss = { failedTarget.value = null })
    }
}

/** The reasons a message can be reported for, Hebrew and English. */
internal val reportReasons = listOf(
    "הטרדה" to "Harassment", "פוגעני" to "Offensive", "ספאם" to "Spam", "אחר" to "Other",
)

/** The picked reason, then the details, as one line for the report. */
internal fun reasonText(reasonState: MutableState<Int?>, reasons: List<Pair<String, String>>, detailsState: MutableState<String>): String =
    listOfNotNull(reasonState.value?.let { reasons.getOrNull(it)?.second }, ChatLimits.clean(detailsState.value).ifEmpty { null })
        .joinToString(": ").take(ChatLimits.reasonMaxLength)

@Composable
internal fun ColumnScope.reportPreview(name: String, message: ChatMessage) {
    Text(name, color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    Text(message.body, color = Palette.ivory, fontSize = 14.sp, maxLines = 6)
}

@Composable
private fun ChatReportsScreen(context: ChatContext, state: ClockState, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val reports = remember { mutableStateOf<List<ChatReport>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<BusinessError?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<BusinessError?>(null) }
    suspend fun load() {
        try { reports.value = ChatService.reports(context.businessID); loadError.value = null }
        catch (e: Exception) { loadError.value = e.toBizError() }
        loaded.value = true
    }
    LaunchedEffect(Unit) { load() }
    BizScreen(state.s("הודעות שדווחו", "Reported messages"), onBack = onBack) {
        ChatReportsContent(state.isEnglish, reports.value, loaded.value, loadError.value, { scope.launch { load() } }, { loadError.value = null }) { rep ->
            scope.launch { deleteChatReport(rep.messageID ?: return@launch, context, reports, rep, toast, error) }
        }
    }
    toast.value?.let { BizToastView(it) }
    BizErrorAlert(error.value) { error.value = null }
}

/** One reported message: who wrote it, who reported it and why, and a delete while it exists. */
@Composable
internal fun ReportCard(rep: ChatReport, en: Boolean, onDelete: () -> Unit) {
    BizCard {
        Text(rep.authorName, color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(rep.body, color = Palette.ivory, fontSize = 14.sp)
        Text(s("דווח על ידי ", "Reported by ") + rep.reporterName + (rep.reason?.let { " · $it" } ?: ""),
            color = Palette.soft(0.6f), fontSize = 12.sp)
        if (rep.messageExists) BizSecondaryButton(s("מחק הודעה", "Delete message"), destructive = true, onClick = onDelete)
        else Text(s("ההודעה נמחקה", "Message deleted"), color = Palette.soft(0.5f), fontSize = 12.sp)
    }
}

// ---- Pieces of the conversation ----

internal suspend fun loadConversation(biz: String, peer: ChatPeer, loadError: MutableState<BusinessError?>) {
    loadError.value = ChatStore.refresh(biz, peer)
}

internal suspend fun retryLoad(biz: String, peer: ChatPeer, loadError: MutableState<BusinessError?>) = loadConversation(biz, peer, loadError)

/** Runs [action], then shows [done] for a moment, or the error. */
internal fun runChatAction(scope: CoroutineScope, toast: MutableState<String?>, error: MutableState<BusinessError?>, done: String, action: suspend () -> Unit) {
    scope.launch {
        try {
            action()
            toast.value = done
            delay(2200)
            if (toast.value == done) toast.value = null
        } catch (e: Exception) { error.value = e.toBizError() }
    }
}

internal fun ChatTeamMuteAction(muted: Boolean, biz: String): suspend () -> Unit = { ChatStore.setTeamMuted(!muted, biz) }

internal fun CoroutineScope.unblockConversation(
    biz: String, peer: ChatPeer, loadError: MutableState<BusinessError?>, toast: MutableState<String?>,
    error: MutableState<BusinessError?>, userID: String,
) = runChatAction(this, toast, error, s("החסימה בוטלה", "Unblocked")) {
    ChatStore.unblock(userID, biz)
    loadConversation(biz, peer, loadError)
}

/** The 1:1 options: block or unblock the other person. */
@Composable
internal fun ChatConversationMenuContent(
    peer: ChatPeer, isBlocked: Boolean, scope: CoroutineScope, biz: String, person: ChatPerson, title: String,
    topMenu: MutableState<Boolean>, loadError: MutableState<BusinessError?>, toast: MutableState<String?>,
    error: MutableState<BusinessError?>, blockTarget: MutableState<ChatPerson?>,
) {
    DropdownMenuItem(text = { Text(if (isBlocked) s("ביטול חסימה של $title", "Unblock $title") else s("חסום את $title", "Block $title")) }, onClick = {
        topMenu.value = false
        if (isBlocked) scope.unblockConversation(biz, peer, loadError, toast, error, person.id) else blockTarget.value = person
    })
}

/** Loads older messages while the thread may have some. */
@Composable
internal fun ChatHeader(
    peer: ChatPeer, thread: ChatThread, scope: CoroutineScope, biz: String, firstLoadDone: MutableState<Boolean>,
    loadingOlder: MutableState<Boolean>, error: MutableState<BusinessError?>,
) {
    if (!firstLoadDone.value || !thread.mayHaveOlder) return
    Text(s("הודעות קודמות", "Earlier messages"), Modifier.fillMaxWidth().clickable(enabled = !loadingOlder.value) {
        loadingOlder.value = true
        scope.launch { loadOlderConversation(biz, peer, error, loadingOlder) }
    }.padding(8.dp), color = Palette.gold, fontSize = 12.sp)
}

@Composable
internal fun LazyItemScope.ChatMessageRow(
    thread: ChatThread, en: Boolean, peer: ChatPeer, maxBubble: Dp, menuFor: MutableState<Long?>, ctx: Context,
    scope: CoroutineScope, context: ChatContext, toast: MutableState<String?>, reportTarget: MutableState<ChatMessage?>,
    blockedList: State<List<BlockedPerson>>, blockTarget: MutableState<ChatPerson?>, deleteTarget: MutableState<ChatMessage?>, i: Int,
) = ChatMessageItem(thread, en, peer, maxBubble, menuFor, ctx, scope, context, toast, reportTarget, blockedList, blockTarget, deleteTarget)(this, i)

@Composable
internal fun MessageBubble(msg: ChatMessage, showSender: Boolean, maxBubble: Dp, modifier: Modifier = Modifier) {
    Column(
        modifier.widthIn(max = maxBubble)
            .background(if (msg.isMine) Palette.gold.copy(alpha = 0.22f) else Palette.fill(0.08f), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        if (showSender) Text(msg.senderName, color = Palette.gold, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(msg.body, color = Palette.ivory, fontSize = 15.sp)
        Text(ChatFormat.time(msg.createdAt), color = Palette.soft(0.5f), fontSize = 10.sp)
    }
}

/** A message still on its way (or failed): dimmed, with its state. */
@Composable
internal fun PendingBubble(message: LocalChatMessage, maxBubble: Dp, modifier: Modifier = Modifier) {
    Column(
        modifier.widthIn(max = maxBubble).background(Palette.gold.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(message.body, color = Palette.ivory.copy(alpha = 0.7f), fontSize = 15.sp)
        Text(
            if (message.state == LocalChatMessage.State.FAILED) s("לא נשלחה · הקש לנסות שוב", "Not sent · tap to retry") else s("שולח…", "Sending…"),
            color = if (message.state == LocalChatMessage.State.FAILED) Palette.red else Palette.soft(0.5f), fontSize = 10.sp,
        )
    }
}

/** A message's long-press menu: copy, and report, block or delete where allowed. */
@Composable
internal fun ChatMessageMenu(
    ctx: Context, msg: ChatMessage, scope: CoroutineScope, context: ChatContext, menuFor: MutableState<Long?>,
    toast: MutableState<String?>, reportTarget: MutableState<ChatMessage?>, blockedList: State<List<BlockedPerson>>,
    blockTarget: MutableState<ChatPerson?>, deleteTarget: MutableState<ChatMessage?>,
) {
    fun item(label: String, action: () -> Unit) = Pair(label, action)
    listOfNotNull(
        item(s("העתק", "Copy")) {
            (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", msg.body))
            toast.value = s("הועתק", "Copied")
        },
        if (!msg.isMine) item(s("דווח", "Report")) { reportTarget.value = msg } else null,
        if (!msg.isMine && blockedList.value.none { it.userID == msg.senderID }) item(s("חסום", "Block")) {
            blockTarget.value = context.person(msg.senderID) ?: ChatPerson(msg.senderID, msg.senderName)
        } else null,
        if (msg.canDelete) item(s("מחק", "Delete")) { deleteTarget.value = msg } else null,
    ).forEach { (label, action) -> DropdownMenuItem(text = { Text(label) }, onClick = { menuFor.value = null; action() }) }
}

/**
 * The message field and its send button. A message longer than [ChatLimits.maxLength] is refused:
 * the count turns red and send stays off.
 */
@Composable
internal fun Composer(peer: ChatPeer, draft: String, onDraftChange: (String) -> Unit, onSend: () -> Unit) {
    val tooLong = draft.length > ChatLimits.maxLength
    val canSend = !ChatLimits.isBlank(draft) && !tooLong
    Row(
        Modifier.fillMaxWidth().background(Palette.fill(0.06f)).imePadding().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PlainField(draft, onDraftChange, if (peer.isTeam) s("הודעה לצוות", "Message the team") else s("הודעה", "Message"),
            Modifier.weight(1f), singleLine = false)
        if (draft.length > ChatLimits.maxLength - 100) Text("${draft.length}/${ChatLimits.maxLength}",
            color = if (tooLong) Palette.red else Palette.soft(0.5f), fontSize = 11.sp)
        Icon(Icons.AutoMirrored.Filled.Send, s("שלח", "Send"),
            Modifier.size(28.dp).clickable(enabled = canSend, onClick = onSend), tint = if (canSend) Palette.gold else Palette.soft(0.3f))
    }
}
