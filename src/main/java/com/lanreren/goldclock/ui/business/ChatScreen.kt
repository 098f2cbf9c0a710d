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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.PlainField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The chat of one business: the inbox (team and each teammate) or one conversation. */
@Composable
fun ChatScreen(
    business: Business,
    state: ClockState,
    target: ChatTarget,
    onOpen: (ChatTarget) -> Unit,
    onClose: () -> Unit,
) {
    val me = BusinessSyncCoordinator.me.orEmpty()
    val snapshot = BusinessCache.snapshot(business.id)
    val context = ChatContext(
        business, me, TrustPolicy.isOwner(me, business),
        BusinessSyncCoordinator.membership(business.id)?.member?.isManager == true,
        ChatContext.people(snapshot?.members.orEmpty(), business, me) { snapshot?.displayName(it).orEmpty() },
    )
    when (target) {
        is ChatTarget.Conversation -> ChatConversationScreen(context, state, target.peer) { onOpen(ChatTarget.Inbox) }
        ChatTarget.Reports -> ChatReportsScreen(context, state) { onOpen(ChatTarget.Inbox) }
        else -> ChatInbox(context, state, onOpen, onClose)
    }
}

@Composable
private fun ChatInbox(context: ChatContext, state: ClockState, onOpen: (ChatTarget) -> Unit, onClose: () -> Unit) {
    val biz = context.businessID
    val inboxes by ChatStore.inboxes.collectAsState()
    val error = remember { mutableStateOf<BusinessError?>(null) }
    LaunchedEffect(biz) {
        ChatStore.prepare(biz)
        error.value = ChatStore.refreshInbox(biz)
    }
    val rows = inboxes[biz].orEmpty()
    BizScreen(title = state.s("צ׳אט", "Chat"), onBack = onClose) {
        error.value?.let { BizErrorBanner(it, onDismiss = { error.value = null }) }
        // The team thread first, then a row per teammate, each with its unread count.
        val peers = listOf(ChatPeer.Team to state.s("כל הצוות", "The whole team")) +
            context.people.map { ChatPeer.direct(it.id) to it.name }
        peers.forEach { (peer, name) ->
            val row = rows.firstOrNull { it.peer == peer }
            BizCard(modifier = Modifier.clickable { onOpen(ChatTarget.Conversation(peer)) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(if (peer.isTeam) Icons.Default.Groups else Icons.Default.Person, null, tint = Palette.gold)
                    Column(Modifier.weight(1f)) {
                        Text(name, color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        row?.lastPreview?.let { Text(it, color = Palette.soft(0.55f), fontSize = 12.sp, maxLines = 1) }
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
private fun ChatConversationScreen(context: ChatContext, state: ClockState, peer: ChatPeer, onClose: () -> Unit) {
    val biz = context.businessID
    val en = state.isEnglish
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val threads by ChatStore.threads.collectAsState()
    val blockedList = ChatStore.blocked.collectAsState()
    val thread = threads[ChatStore.threadKey(biz, peer)] ?: ChatStore.thread(biz, peer)
    val list = rememberLazyListState()
    val loadError = remember { mutableStateOf<BusinessError?>(null) }
    val error = remember { mutableStateOf<BusinessError?>(null) }
    val firstLoadDone = remember { mutableStateOf(false) }
    val loadingOlder = remember { mutableStateOf(false) }
    val menuFor = remember { mutableStateOf<Long?>(null) }
    val toast = remember { mutableStateOf<String?>(null) }
    val reportTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val blockTarget = remember { mutableStateOf<ChatPerson?>(null) }
    val deleteTarget = remember { mutableStateOf<ChatMessage?>(null) }
    val failedTarget = remember { mutableStateOf<LocalChatMessage?>(null) }
    val topMenu = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val person = peer.userID?.let { context.person(it) } ?: ChatPerson(peer.key, state.s("הצוות", "Team"))
    val title = if (peer.isTeam) state.s("כל הצוות", "The whole team") else person.name
    val isBlocked = peer.userID?.let { id -> blockedList.value.any { it.userID == id } } == true

    LaunchedEffect(biz, peer) {
        ChatStore.setVisible(biz, peer)
        openConversation(biz, peer, loadError)
        firstLoadDone.value = true
    }
    DisposableEffect(biz, peer) { chatVisibleDisposable(biz, peer) }

    Column(Modifier.fillMaxSize().background(Palette.ink).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, state.s("חזרה", "Back"), Modifier.clickable { onClose() }, tint = Palette.gold)
            Text(title, Modifier.weight(1f).padding(horizontal = 10.dp), color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            ChatConversationActions(peer, biz, scope, toast, error, topMenu, isBlocked, person, title, loadError, blockTarget)(this)
        }
        Box(Modifier.weight(1f)) {
            Column {
                ChatConversationColumnContent(loadError, scope, biz, peer, list, thread, en, ctx, context, blockedList,
                    firstLoadDone, loadingOlder, error, menuFor, toast, reportTarget, blockTarget, deleteTarget, failedTarget)(this)
            }
        }
        val cannotWrite = if (isBlocked) state.s("חסמת את השיחה הזו.", "You blocked this conversation.") else null
        ChatConversationFooter(cannotWrite, peer, scope, biz, en, isBlocked, loadError, toast, error, draft)()
    }

    deleteTarget.value?.let { m ->
        BizConfirm(state.s("למחוק את ההודעה?", "Delete this message?"), null, state.s("מחיקה", "Delete"),
            onConfirm = { scope.launch { deleteMessage(m, biz, peer) } }, onDismiss = { deleteTarget.value = null })
    }
    blockTarget.value?.let { p ->
        BizConfirm(state.s("לחסום את ${p.name}?", "Block ${p.name}?"), null, state.s("חסימה", "Block"),
            onConfirm = { scope.launch { blockPerson(p, biz) } }, onDismiss = { blockTarget.value = null })
    }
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
    failedTarget.value?.let { m ->
        BizConfirm(state.s("ההודעה לא נשלחה", "Message not sent"), m.failure, state.s("שלח שוב", "Send again"), destructive = false,
            onConfirm = { scope.launch { retryMessage(m, biz, peer, en) } }, onDismiss = { failedTarget.value = null })
    }
    toast.value?.let { BizToastView(it, Modifier.statusBarsPadding().padding(top = 60.dp)) }
    BizErrorAlert(error.value) { error.value = null }
}

/** The top of the list: loads older messages while there may be some. */
@Composable
internal fun ChatHeader(
    peer: ChatPeer, thread: ChatThread, scope: CoroutineScope, biz: String,
    firstLoadDone: MutableState<Boolean>, loadingOlder: MutableState<Boolean>, error: MutableState<BusinessError?>,
) {
    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        when {
            !firstLoadDone.value || loadingOlder.value -> CircularProgressIndicator(Modifier.size(18.dp), color = Palette.gold, strokeWidth = 2.dp)
            thread.mayHaveOlder -> Text(s("הודעות קודמות", "Earlier messages"), color = Palette.gold, fontSize = 13.sp,
                modifier = Modifier.clickable {
                    loadingOlder.value = true
                    scope.launch { loadOlderConversation(biz, peer, error, loadingOlder) }
                })
            thread.messages.isEmpty() -> BizEmptyState(Icons.Default.Forum, s("עוד אין הודעות", "No messages yet"))
        }
    }
}

/** One sent message; others' messages in the team thread carry the sender's name. */
@Composable
internal fun MessageBubble(msg: ChatMessage, showSender: Boolean, maxBubble: Float, modifier: Modifier = Modifier) {
    Column(
        modifier.widthIn(max = maxBubble.dp)
            .background(if (msg.isMine) Palette.gold.copy(0.22f) else Palette.fill(0.08f), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        if (showSender) Text(msg.senderName, color = Palette.gold, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Text(msg.body, color = Palette.ivory, fontSize = 15.sp)
        LTRText(ChatFormat.time(msg.createdAt), 10, color = Palette.soft(0.5f))
    }
}

/** A message still on its way (or failed, then tappable to send again). */
@Composable
internal fun PendingBubble(message: LocalChatMessage, maxBubble: Dp, modifier: Modifier = Modifier) {
    val failed = message.state == LocalChatMessage.State.FAILED
    Column(
        modifier.widthIn(max = maxBubble)
            .background(Palette.gold.copy(0.12f), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(message.body, color = Palette.ivory.copy(0.7f), fontSize = 15.sp)
        Text(if (failed) s("לא נשלחה · הקש/י לנסות שוב", "Not sent · tap to retry") else s("שולח…", "Sending…"),
            color = if (failed) Palette.red else Palette.soft(0.5f), fontSize = 10.sp)
    }
}

/** The long-press menu of a message: copy; delete my own; report or block someone else. */
@Composable
internal fun ChatMessageMenu(
    ctx: Context, msg: ChatMessage, scope: CoroutineScope, context: ChatContext, menuFor: MutableState<Long?>,
    toast: MutableState<String?>, reportTarget: MutableState<ChatMessage?>, blockedList: State<List<BlockedPerson>>,
    blockTarget: MutableState<ChatPerson?>, deleteTarget: MutableState<ChatMessage?>,
) {
    DropdownMenuItem(text = { Text(s("העתקה", "Copy")) }, onClick = {
        ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("message", msg.body))
        toast.value = s("הועתק", "Copied")
        menuFor.value = null
    })
    if (msg.isMine || msg.canDelete) DropdownMenuItem(text = { Text(s("מחיקה", "Delete")) }, onClick = {
        deleteTarget.value = msg; menuFor.value = null
    })
    if (!msg.isMine) {
        DropdownMenuItem(text = { Text(s("דיווח", "Report")) }, onClick = { reportTarget.value = msg; menuFor.value = null })
        val sender = context.person(msg.senderID)
        if (sender != null && blockedList.value.none { it.userID == sender.id }) {
            DropdownMenuItem(text = { Text(s("חסימה", "Block")) }, onClick = { blockTarget.value = sender; menuFor.value = null })
        }
    }
}

/** The one-to-one options menu: block or unblock the person. */
@Composable
internal fun ChatConversationMenuContent(
    peer: ChatPeer, isBlocked: Boolean, scope: CoroutineScope, biz: String, person: ChatPerson, title: String,
    topMenu: MutableState<Boolean>, loadError: MutableState<BusinessError?>, toast: MutableState<String?>,
    error: MutableState<BusinessError?>, blockTarget: MutableState<ChatPerson?>,
) {
    val userID = peer.userID ?: return
    if (isBlocked) DropdownMenuItem(text = { Text(s("ביטול חסימה", "Unblock") + " " + title) }, onClick = {
        topMenu.value = false
        scope.unblockConversation(biz, peer, loadError, toast, error, userID)
    }) else DropdownMenuItem(text = { Text(s("חסימה", "Block") + " " + title) }, onClick = {
        topMenu.value = false
        blockTarget.value = person
    })
}

/**
 * The text field and send button. A message longer than [ChatLimits.maxLength] is refused: the
 * count turns red and send stays off.
 */
@Composable
internal fun Composer(peer: ChatPeer, draft: String, onDraftChange: (String) -> Unit, onSend: () -> Unit) {
    val canSend = draft.isNotBlank() && draft.length <= ChatLimits.maxLength
    Row(
        Modifier.fillMaxWidth().background(Palette.fill(0.06f)).imePadding().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.weight(1f)) {
            PlainField(draft, onDraftChange, if (peer.isTeam) s("הודעה לצוות", "Message the team") else s("הודעה", "Message"))
        }
        if (draft.length > ChatLimits.maxLength - 100) Text("${draft.length}/${ChatLimits.maxLength}",
            color = if (canSend) Palette.soft(0.5f) else Palette.red, fontSize = 11.sp)
        Icon(Icons.AutoMirrored.Filled.Send, s("שליחה", "Send"),
            Modifier.clickable(enabled = canSend, onClick = onSend),
            tint = if (canSend) Palette.gold else Palette.soft(0.3f))
    }
}

/** Unblocks [userID] and reloads the conversation. */
internal fun CoroutineScope.unblockConversation(
    biz: String, peer: ChatPeer, loadError: MutableState<BusinessError?>, toast: MutableState<String?>,
    error: MutableState<BusinessError?>, userID: String,
) = runChatAction(this, toast, error, s("החסימה בוטלה", "Unblocked")) {
    ChatStore.unblock(userID, biz)
    loadConversation(biz, peer, loadError)
}

/** Runs a chat action; a toast on success, the error otherwise. */
internal fun runChatAction(
    scope: CoroutineScope, toast: MutableState<String?>, error: MutableState<BusinessError?>, message: String,
    action: suspend () -> Unit,
) {
    scope.launch {
        try {
            action()
            toast.value = message
        } catch (e: Exception) {
            error.value = e.toBizError()
        }
    }
}

/** Mutes the team thread's notifications when on, unmutes them when muted. */
internal fun ChatTeamMuteAction(muted: Boolean, biz: String): suspend () -> Unit = { ChatStore.setTeamMuted(!muted, biz) }

/** Loads the newest page of the conversation; a failure lands in [loadError]. */
internal suspend fun loadConversation(biz: String, peer: ChatPeer, loadError: MutableState<BusinessError?>) {
    loadError.value = ChatStore.refresh(biz, peer)
}

/** Clears the load error and loads the conversation again. */
internal suspend fun retryLoad(biz: String, peer: ChatPeer, loadError: MutableState<BusinessError?>) {
    loadError.value = null
    loadConversation(biz, peer, loadError)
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
