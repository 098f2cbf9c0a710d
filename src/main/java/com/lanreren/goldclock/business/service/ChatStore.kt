/*
 * Keeps chat state for each business in memory and publishes it as StateFlows: inbox rows, threads
 * keyed by business and peer, the blocked list and a flag for whether the server offers chat.
 * Refresh and send calls fetch from ChatService, merge the result into the held state, and then
 * persist that business to a JSON file through a single-thread executor. The first touch of a
 * business seeds its state from that file. Outgoing text waits in a thread's outbox until deliver
 * moves it into messages or marks it failed, and reconcile drops failed sends that later show up
 * from the server. A generation counter, bumped by forgetMemory, makes work started before a reset
 * throw away its result, and start must run to follow push arrivals.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.BlockedPerson
import com.lanreren.goldclock.business.model.ChatInboxRow
import com.lanreren.goldclock.business.model.ChatLimits
import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.model.LocalChatMessage
import com.lanreren.goldclock.business.model.RecordNames
import com.lanreren.goldclock.business.supabase.SupabaseService
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

object ChatStore {
    private val _inboxes = MutableStateFlow<Map<String, List<ChatInboxRow>>>(emptyMap())
    val inboxes = _inboxes.asStateFlow()

    /**
     * Thread keys come from threadKey; persist and failedCount select one business's threads by
     * the "business|" prefix.
     */
    private val _threads = MutableStateFlow<Map<String, ChatThread>>(emptyMap())
    val threads = _threads.asStateFlow()

    private val _blocked = MutableStateFlow<List<BlockedPerson>>(emptyList())
    val blocked = _blocked.asStateFlow()

    private val _serverHasChat = MutableStateFlow(true)
    val serverHasChat = _serverHasChat.asStateFlow()

    /**
     * Business IDs whose file has already been read, or that seedDemo filled, so the disk is read
     * at most once per business until forgetMemory.
     */
    private val loadedFromDisk = mutableSetOf<String>()
    /**
     * Keys of refreshes in progress, "inbox|business" or a thread key; a second call with the same
     * key returns null without fetching.
     */
    private val inFlight = mutableSetOf<String>()
    private var following = false
    /**
     * Captured before each network call and compared after it; a mismatch means forgetMemory ran
     * meanwhile and the result is dropped.
     */
    private var generation = 0
    /**
     * One thread runs all file writes, so writes happen one at a time in the order persist
     * launched them.
     */
    private val io = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    fun start() {
        // The following flag ensures the push collector is launched at most once.
        if (following) return
        following = true
        GC.scope.launch {
            ChatPushBus.arrivals.collect { pushArrived(it) }
        }
    }

    fun threadKey(business: String, peer: ChatPeer): String = "$business|${peer.key}"
    private val isDemo get() = BusinessDemo.isOn()

    /**
     * Marking the business as loaded keeps a later loadFromDiskIfNeeded from reading its file.
     */
    fun seedDemo(
        business: String,
        inbox: List<ChatInboxRow>,
        threads: Map<ChatPeer, ChatThread>,
    ) {
        loadedFromDisk.add(business)
        setInbox(business, inbox)
        for ((peer, thread) in threads) setThread(threadKey(business, peer), thread)
    }

    fun inbox(business: String): List<ChatInboxRow> = _inboxes.value[business].orEmpty()
    fun thread(business: String, peer: ChatPeer): ChatThread =
        _threads.value[threadKey(business, peer)] ?: ChatThread()

    fun prepare(business: String) = loadFromDiskIfNeeded(business)

    /**
     * Muted team rows and blocked rows add nothing; e.g. a muted team row with 3, a chat with 2
     * and a blocked chat with 4 give 2.
     */
    fun unreadTotal(business: String): Int =
        inbox(business).sumOf { if (it.peer.isTeam && it.muted || it.blocked) 0 else it.unread }

    /**
     * 100 gives "99+" and 99 gives "99".
     */
    fun badgeText(n: Int): String = if (n > 99) "99+" else n.toString()
    fun isTeamMuted(business: String): Boolean =
        inbox(business).firstOrNull { it.peer.isTeam }?.muted ?: false
    /**
     * Blocked IDs are stored lowercased, so the argument is lowercased before comparing.
     */
    fun isBlocked(user: String): Boolean = _blocked.value.any { it.userID == user.lowercase() }

    /**
     * Counts FAILED outbox entries over every thread of the business.
     */
    fun failedCount(business: String): Int =
        _threads.value.filterKeys { it.startsWith("$business|") }
            .values.sumOf { t -> t.outbox.count { it.state == LocalChatMessage.State.FAILED } }

    /**
     * The conversation on screen, mirrored into BusinessRouter; markRead only acts for it, and
     * pushArrived refreshes only it.
     */
    var visible: Pair<String, ChatPeer>? = null
        private set

    fun setVisible(business: String, peer: ChatPeer) {
        visible = business to peer
        BusinessRouter.visibleConversation = visible
    }

    fun clearVisible(business: String, peer: ChatPeer) {
        // Clears only when the pair matches, so a late clear from a closed screen cannot wipe a
        // newer one.
        if (visible == (business to peer)) {
            visible = null
            BusinessRouter.visibleConversation = null
        }
    }

    private fun setThread(key: String, t: ChatThread?) {
        // A null thread removes the key; each call builds a new map, so the StateFlow emits.
        _threads.value = if (t == null) _threads.value - key else _threads.value + (key to t)
    }

    private fun setInbox(businessID: String, rows: List<ChatInboxRow>) {
        _inboxes.value = _inboxes.value + (businessID to rows)
    }

    /**
     * Returns null on success and also when skipped for demo, a duplicate call or a stale
     * generation; otherwise returns the error from absorb.
     */
    suspend fun refreshInbox(business: String): BusinessError? {
        loadFromDiskIfNeeded(business)
        if (isDemo) return null
        val key = "inbox|$business"
        if (!inFlight.add(key)) return null
        val gen = generation
        try {
            val rows = ChatService.inbox(business)
            if (gen != generation) return null
            _serverHasChat.value = true
            // A row whose last message is at or below the local readUpTo shows 0 unread; e.g.
            // lastMessageID 40 with readUpTo 42 clears the server's count.
            val adjusted = rows.map { row ->
                val ru = _threads.value[threadKey(business, row.peer)]?.readUpTo
                val last = row.lastMessageID
                if (ru != null && last != null && last <= ru) row.copy(unread = 0) else row
            }
            // Skips the emission and the disk write when nothing changed.
            if (_inboxes.value[business] != adjusted) {
                setInbox(business, adjusted)
                persist(business)
            }
        } catch (e: Exception) {
            return absorb(e)
        } finally {
            inFlight.remove(key)
        }
        return null
    }

    suspend fun refresh(business: String, peer: ChatPeer): BusinessError? {
        loadFromDiskIfNeeded(business)
        val key = threadKey(business, peer)
        if (isDemo) {
            // Demo mode has no server, so only the local unread count of the open conversation is
            // cleared.
            if (visible == (business to peer)) markReadLocally(business, peer)
            return null
        }
        if (!inFlight.add(key)) return null
        val gen = generation
        try {
            val page = ChatService.messages(business, peer)
            if (gen != generation) return null
            _serverHasChat.value = true
            val held = _threads.value[key] ?: ChatThread()
            val next = applyNewestPage(page, held)
            // The first load stamps loadedAt even without changes; send relies on loadedAt to know
            // whether the thread was ever fetched.
            if (next != held || next.loadedAt == null) {
                setThread(key, next.copy(loadedAt = System.currentTimeMillis()))
                persist(business)
            }
            markRead(business, peer)
        } catch (e: Exception) {
            return absorb(e)
        } finally {
            inFlight.remove(key)
        }
        return null
    }

    /**
     * The page arrives newest first and is reversed. A short page is the whole history. A full
     * page that overlaps held data (newestLoaded >= its first id) keeps held messages older than
     * it. Otherwise there is a gap, so the page replaces everything and older messages may exist.
     * E.g. held newest 120 with a full page 101..150 keeps held ids below 101 plus 101..150, while
     * held newest 80 gives just 101..150.
     */
    fun applyNewestPage(page: List<ChatMessage>, held: ChatThread): ChatThread {
        val fetched = page.reversed()
        val fetchedFirst = fetched.firstOrNull()?.id
        val newest = held.newestLoaded
        val merged = when {
            page.size < ChatLimits.pageSize ->
                held.copy(messages = fetched, mayHaveOlder = false)
            fetchedFirst != null && newest != null && newest >= fetchedFirst ->
                held.copy(messages = held.messages.filter { it.id < fetchedFirst } + fetched)
            else -> held.copy(messages = fetched, mayHaveOlder = true)
        }
        // An empty page sets newestLoaded to null.
        return reconcile(merged.copy(newestLoaded = fetched.lastOrNull()?.id))
    }

    // Drops failed sends that may have arrived once a matching own message shows up after them.
    private fun reconcile(t: ChatThread): ChatThread {
        if (t.outbox.none { it.state == LocalChatMessage.State.FAILED && it.mayHaveArrived == true }) return t
        // Starts with sentHere, the ids already matched to delivered local sends, so each server
        // message absorbs at most one failed send; e.g. two failed "hi" after id 10 with one own
        // "hi" at 12 drops one and keeps one.
        val claimed = (t.sentHere ?: emptyList()).toMutableSet()
        val kept = mutableListOf<LocalChatMessage>()
        for (m in t.outbox) {
            val anchor = m.after
            // Entries that are not failed, not flagged, or lack an anchor are kept as they are.
            if (m.state != LocalChatMessage.State.FAILED || m.mayHaveArrived != true || anchor == null) {
                kept.add(m)
                continue
            }
            // A match must be the user's own message, newer than the anchor, with the same body,
            // and not yet claimed.
            val found = t.messages.firstOrNull { msg ->
                msg.isMine && msg.id > anchor && msg.body == m.body && !claimed.contains(msg.id)
            }
            if (found != null) claimed.add(found.id) else kept.add(m)
        }
        return t.copy(outbox = kept)
    }

    /**
     * Pages backwards from the oldest held id; does nothing without a thread, without messages or
     * when mayHaveOlder is false.
     */
    suspend fun loadOlder(business: String, peer: ChatPeer): BusinessError? {
        val key = threadKey(business, peer)
        var thread = _threads.value[key] ?: return null
        val oldest = thread.messages.firstOrNull()?.id ?: return null
        if (!thread.mayHaveOlder) return null
        if (isDemo) {
            setThread(key, thread.copy(mayHaveOlder = false))
            return null
        }
        val gen = generation
        try {
            val page = ChatService.messages(business, peer, before = oldest)
            if (gen != generation) return null
            // Reads the thread again after the suspension so changes made meanwhile survive, and
            // filters out ids already held.
            thread = _threads.value[key] ?: thread
            val have = thread.messages.map { it.id }.toSet()
            val older = page.reversed().filter { it.id !in have }
            setThread(
                key,
                thread.copy(
                    messages = older + thread.messages,
                    mayHaveOlder = page.size >= ChatLimits.pageSize
                )
            )
            persist(business)
        } catch (e: Exception) {
            return absorb(e)
        }
        return null
    }

    suspend fun pushArrived(push: BusinessPush) {
        // The inbox always refreshes, and the open thread refreshes only when it belongs to the
        // pushed business.
        refreshInbox(push.businessID)
        val v = visible ?: return
        if (v.first != push.businessID) return
        refresh(v.first, v.second)
    }

    private suspend fun markRead(businessID: String, peer: ChatPeer) {
        val key = threadKey(businessID, peer)
        val newest = _threads.value[key]?.messages?.lastOrNull()?.id ?: return
        val row = _inboxes.value[businessID]?.firstOrNull { it.peer == peer }
        // Nothing to do when the newest message is already at or below readUpTo and the row shows
        // no unread count.
        if (newest <= (_threads.value[key]?.readUpTo ?: 0L) && (row?.unread ?: 0) <= 0) return
        if (visible != (businessID to peer)) return
        try {
            // The server is told first; on failure the local readUpTo and unread count stay
            // unchanged.
            ChatService.markRead(businessID, peer, newest)
        } catch (e: Exception) {
            absorb(e)
            return
        }
        try {
            _threads.value[key]?.let { setThread(key, it.copy(readUpTo = newest)) }
            markReadLocally(businessID, peer)
        } catch (e: Exception) {
            absorb(e)
        }
    }

    private fun markReadLocally(businessID: String, peer: ChatPeer) {
        val rows = _inboxes.value[businessID] ?: return
        val i = rows.indexOfFirst { it.peer == peer }
        // No-op when the business has no rows, the peer has no row or its count is already 0.
        if (i < 0 || rows[i].unread == 0) return
        val copy = rows.toMutableList()
        copy[i] = copy[i].copy(unread = 0)
        setInbox(businessID, copy)
        persist(businessID)
    }

    suspend fun send(text: String, business: String, peer: ChatPeer, isEnglish: Boolean) {
        // Blank text after cleaning is ignored.
        val body = ChatLimits.clean(text)
        if (ChatLimits.isBlank(body)) return
        val key = threadKey(business, peer)
        val thread = _threads.value[key] ?: ChatThread()
        // A null anchor means the thread was never fetched, so reconcile will never match this
        // entry; a loaded but empty thread uses 0.
        val after = if (thread.loadedAt == null) null else thread.messages.lastOrNull()?.id ?: 0L
        val local = LocalChatMessage(
            UUID.randomUUID().toString(),
            body,
            Instant.now(),
            LocalChatMessage.State.SENDING,
            null,
            after,
        )
        setThread(key, thread.copy(outbox = thread.outbox + local))
        // Saved in SENDING before the network call, so if the app dies the load turns it into a
        // failed send that may have arrived.
        persist(business)
        deliver(local.id, business, peer, isEnglish)
    }

    /**
     * Acts only on FAILED entries. A possibly delivered one triggers a refresh first, and if
     * reconcile removed it, retry stops so no duplicate is sent.
     */
    suspend fun retry(id: String, business: String, peer: ChatPeer, isEnglish: Boolean) {
        val key = threadKey(business, peer)
        val thread = _threads.value[key] ?: return
        val m = thread.outbox.firstOrNull { it.id == id } ?: return
        if (m.state != LocalChatMessage.State.FAILED) return
        if (m.mayHaveArrived == true) {
            refresh(business, peer)
            val cur = _threads.value[key] ?: return
            cur.outbox.firstOrNull { it.id == id && it.state == LocalChatMessage.State.FAILED } ?: return
        }
        updateOutbox(key, id) { it.copy(state = LocalChatMessage.State.SENDING, failure = null) }
        deliver(id, business, peer, isEnglish)
    }

    fun discard(id: String, business: String, peer: ChatPeer) {
        val key = threadKey(business, peer)
        _threads.value[key]?.let { setThread(key, it.copy(outbox = it.outbox.filter { m -> m.id != id })) }
        persist(business)
    }

    private fun updateOutbox(key: String, localID: String, change: (LocalChatMessage) -> LocalChatMessage) {
        val t = _threads.value[key] ?: return
        val again = t.outbox.map { if (it.id == localID) change(it) else it }
        setThread(key, t.copy(outbox = again))
    }

    /**
     * Does nothing if the outbox entry is gone. In demo mode it waits 250 ms and makes a message
     * one id past the last, or 1001 for an empty thread.
     */
    private suspend fun deliver(localID: String, businessID: String, peer: ChatPeer, isEnglish: Boolean) {
        val key = threadKey(businessID, peer)
        val m = _threads.value[key]?.outbox?.firstOrNull { it.id == localID } ?: return
        val gen = generation
        try {
            val sent = if (isDemo) {
                delay(250)
                ChatMessage(
                    (_threads.value[key]?.messages?.lastOrNull()?.id ?: 1000L) + 1,
                    businessID,
                    "_demome",
                    LocalUser.displayName,
                    peer.userID,
                    m.body,
                    Instant.now(),
                    true,
                    true,
                )
            } else {
                ChatService.send(businessID, peer, m.body)
            }
            if (gen != generation) return
            val t = _threads.value[key] ?: ChatThread()
            // A refresh may already have brought the message, so it is not added twice; the list
            // is kept sorted by id.
            val messages = if (t.messages.any { it.id == sent.id }) t.messages else t.messages + sent
            val outbox = t.outbox.filter { it.id != localID }
            // Keeps the last 50 delivered ids for reconcile to claim.
            val sentHere = ((t.sentHere ?: emptyList()) + sent.id).takeLast(50)
            setThread(key, t.copy(messages = messages.sortedBy { it.id }, outbox = outbox, sentHere = sentHere))
            updateInbox(businessID, peer, sent)
            persist(businessID)
        } catch (e: Exception) {
            if (gen != generation) return
            val err = absorb(e)
            // Offline or unknown errors leave open whether the server stored the message, so the
            // entry is flagged mayHaveArrived; other errors are plain failures.
            val ambiguous = err is BusinessError.Offline || err is BusinessError.Unknown
            updateOutbox(key, localID) {
                it.copy(
                    state = LocalChatMessage.State.FAILED,
                    failure = err.message(isEnglish),
                    mayHaveArrived = ambiguous,
                )
            }
            persist(businessID)
        }
    }

    private fun updateInbox(businessID: String, peer: ChatPeer, m: ChatMessage) {
        var rows = _inboxes.value[businessID].orEmpty()
        // The preview turns newlines into spaces and keeps at most 80 characters.
        val preview = m.body.replace("\n", " ").take(80)
        val i = rows.indexOfFirst { it.peer == peer }
        // An existing row is updated, a missing direct row is added, and a missing team row is
        // never created.
        rows = if (i >= 0) rows.toMutableList().also {
            it[i] = it[i].copy(lastMessageID = m.id, lastSenderID = m.senderID, lastPreview = preview, lastAt = m.createdAt)
        } else if (!peer.isTeam) rows + ChatInboxRow(
            peer.userID, "", lastMessageID = m.id, lastSenderID = m.senderID, lastPreview = preview, lastAt = m.createdAt
        ) else rows
        // Team rows stay first, with direct chats ordered newest first.
        val teams = rows.filter { it.peer.isTeam }
        val dms = rows.filter { !it.peer.isTeam }.sortedByDescending { it.lastAt }
        setInbox(businessID, teams + dms)
    }

    suspend fun delete(message: ChatMessage, business: String, peer: ChatPeer) {
        // If the server call throws, the exception propagates and local state stays untouched.
        if (!isDemo) ChatService.delete(message.id)
        val key = threadKey(business, peer)
        _threads.value[key]?.let { setThread(key, it.copy(messages = it.messages.filter { m -> m.id != message.id })) }
        persist(business)
        refreshInbox(business)
    }

    suspend fun report(message: ChatMessage, reason: String) {
        if (!isDemo) ChatService.report(message.id, reason)
    }

    /**
     * Records the block, removes that user's messages (never the user's own) from every thread of
     * the business, and marks their inbox row blocked with 0 unread.
     */
    suspend fun block(user: String, name: String, business: String) {
        if (!isDemo) ChatService.block(user)
        if (!isBlocked(user)) {
            // A new block goes to the front of the list.
            _blocked.value = listOf(BlockedPerson(user.lowercase(), name, Instant.now())) + _blocked.value
        }
        for ((key, thread) in _threads.value) {
            if (key.startsWith("$business|")) {
                val lower = user.lowercase()
                setThread(key, thread.copy(messages = thread.messages.filter { it.senderID != lower || it.isMine }))
            }
        }
        _inboxes.value[business]?.let { rows ->
            val i = rows.indexOfFirst { it.peerID == user.lowercase() }
            if (i >= 0) {
                val copy = rows.toMutableList()
                copy[i] = copy[i].copy(unread = 0, blocked = true)
                setInbox(business, copy)
            }
        }
        persist(business)
        refreshInbox(business)
    }

    /**
     * The inbox row is updated and refreshed only when a business is given.
     */
    suspend fun unblock(user: String, business: String?) {
        if (!isDemo) ChatService.unblock(user)
        _blocked.value = _blocked.value.filter { it.userID != user.lowercase() }
        business?.let { bid ->
            _inboxes.value[bid]?.let { rows ->
                val i = rows.indexOfFirst { it.peerID == user.lowercase() }
                if (i >= 0) {
                    val copy = rows.toMutableList()
                    copy[i] = copy[i].copy(blocked = false)
                    setInbox(bid, copy)
                }
            }
            refreshInbox(bid)
        }
    }

    suspend fun refreshBlocks() {
        if (isDemo) return
        try {
            // On failure the list stays as it was.
            _blocked.value = ChatService.blocks()
        } catch (e: Exception) {
            return
        }
    }

    suspend fun setTeamMuted(muted: Boolean, business: String) {
        if (!isDemo) ChatService.setTeamMuted(business, muted)
        // Writes and persists only when the business has a team row.
        _inboxes.value[business]?.let { rows ->
            val i = rows.indexOfFirst { it.peer.isTeam }
            if (i >= 0) {
                val copy = rows.toMutableList()
                copy[i] = copy[i].copy(muted = muted)
                setInbox(business, copy)
                persist(business)
            }
        }
    }

    private fun absorb(e: Throwable): BusinessError {
        val mapped = SupabaseService.map(e)
        // Unavailable turns serverHasChat off, and the next successful refresh turns it back on.
        if (mapped is BusinessError.Unavailable) _serverHasChat.value = false
        return mapped
    }

    /**
     * One file per business in the social directory.
     */
    private fun file(businessID: String) =
        File(BusinessCache.socialDirectory, "chat-${RecordNames.uuidPart(businessID)}.json")

    private fun loadFromDiskIfNeeded(businessID: String) {
        // The set's add returns false on repeat, so even a missing or unreadable file is only
        // tried once.
        if (!loadedFromDisk.add(businessID)) return
        val f = file(businessID)
        if (!f.exists()) return
        val stored = try {
            GCJson.json.decodeFromString<Stored>(f.readText())
        } catch (e: Exception) {
            return
        }
        // Disk data fills only slots still empty, so anything already in memory wins.
        if (_inboxes.value[businessID] == null) setInbox(businessID, stored.inbox)
        for ((key, t) in stored.threads) {
            // Stored keys drop the business prefix, so the full key is rebuilt here.
            val k = "$businessID|$key"
            if (_threads.value[k] == null) {
                // A send still in progress when saved is treated as failed but possibly delivered.
                val outbox = t.outbox.map {
                    if (it.state == LocalChatMessage.State.SENDING) it.copy(
                        state = LocalChatMessage.State.FAILED,
                        mayHaveArrived = true,
                    ) else it
                }
                setThread(k, t.copy(outbox = outbox))
            }
        }
    }

    /**
     * Encodes a snapshot on the caller's thread and writes it on io; write errors are ignored.
     */
    private fun persist(businessID: String) {
        val threads = LinkedHashMap<String, ChatThread>()
        for ((key, value) in _threads.value) {
            if (!key.startsWith("$businessID|")) continue
            var t = value
            // Keeps only the last 50 messages per thread and sets mayHaveOlder so loadOlder can
            // fetch the rest.
            if (t.messages.size > 50) {
                t = t.copy(messages = t.messages.takeLast(50), mayHaveOlder = true)
            }
            threads[key.substring(businessID.length + 1)] = t
        }
        val data = try {
            GCJson.json.encodeToString(Stored(_inboxes.value[businessID].orEmpty(), threads))
        } catch (e: Exception) {
            return
        }
        val f = file(businessID)
        io.launch {
            try {
                BusinessCache.socialDirectory.mkdirs()
                f.writeText(data)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Bumps generation so calls still in flight discard their results; inFlight and the files on
     * disk stay as they are.
     */
    internal fun forgetMemory() {
        _inboxes.value = emptyMap()
        _threads.value = emptyMap()
        _blocked.value = emptyList()
        loadedFromDisk.clear()
        visible = null
        generation++
    }

    /**
     * The shape of the per-business file: the inbox rows and the threads keyed by their peer part.
     */
    @Serializable
    private data class Stored(val inbox: List<ChatInboxRow>, val threads: Map<String, ChatThread>)
}
