package com.lanreren.goldclock.business.service

import android.net.Uri
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.ChatTarget
import com.lanreren.goldclock.business.model.Invite
import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Routes business pushes (silent pushes ignored), invite links and taps on local shift
 * reminders (businessID/shiftID/weekKey/dayKey) to a pending destination.
 */
object BusinessRouter {

    const val constraintsPrefix = "gc.constraints."
    const val reminderPrefix = "gc.shift."

    /** Where to go (and with which optional focus/drill-down). */
    sealed class Destination {
        data class Chat(val businessID: String, val target: ChatTarget) : Destination()
        data class Requests(val businessID: String) : Destination()
        data class Schedule(val businessID: String, val weekKey: String?) : Destination()
        data class JoinInbox(val businessID: String) : Destination()
        data class Membership(val businessID: String) : Destination()
        data class StartShift(val businessID: String, val shiftID: String) : Destination()
        data class Availability(val businessID: String, val weekKey: String?) : Destination()
        object Hub : Destination()
        data class Join(val code: String) : Destination()                 // accept via link (goldclock://join)

        /** The destination's business; Hub and Join have none. */
        val businessIDOrNull: String?
            get() = when (this) {
                is Schedule -> businessID
                is Requests -> businessID
                is JoinInbox -> businessID
                is Membership -> businessID
                is StartShift -> businessID
                is Availability -> businessID
                is Chat -> businessID
                Hub, is Join -> null
            }
    }

    val pending = MutableStateFlow<Destination?>(null)

    /** Business visible on screen. The token keeps one session's exit from clearing another's
     *  record. */
    private val _visibleBusinessID = MutableStateFlow<String?>(null)
    val visibleBusinessID: StateFlow<String?> = _visibleBusinessID.asStateFlow()
    private var visibleToken: String? = null
    fun setVisible(businessID: String, token: String) {
        visibleToken = token
        _visibleBusinessID.value = businessID
    }
    fun clearVisible(token: String) {
        if (visibleToken != token) return
        visibleToken = null
        _visibleBusinessID.value = null
    }

    /** Request to close the Hub. */
    val closeHubRequested = MutableStateFlow(false)
    fun requestCloseHub() { closeHubRequested.value = true }

    val isSettingUpBusiness = MutableStateFlow(false)

    /**
     * Conversation open on screen (businessID, peer); the silencing of chat pushes compares
     * against it.
     */
    var visibleConversation: Pair<String, ChatPeer>? = null

    val notice = MutableStateFlow<String?>(null)   // short notice

    /** Reads goldclock://join?code=... (or the same via https://goldclockapp.com/join).
     *  Non-join → false (we don't touch pending). */
    fun handle(url: Uri): Boolean {
        val code = joinCode(url) ?: return false
        pending.value = Destination.Join(code)
        return true
    }

    fun joinCode(url: Uri): String? = joinCode(url.toString())

    /** Normalized code if the text is an acceptable invite (goldclock:// or the server's https
     *  link); anything else → null without touching anything. */
    fun joinCode(text: String): String? {
        val parsed = runCatching { URI(text.trim()) }.getOrNull() ?: return null
        val scheme = parsed.scheme?.lowercase() ?: return null
        val host: String
        when (scheme) {
            "goldclock" -> {
                host = (parsed.host ?: parsed.path.orEmpty().trim('/')).lowercase()
            }
            "https", "http" -> {
                val serverHost = parsed.host.orEmpty().lowercase()
                    .removePrefix("www.")
                if (serverHost != webHost) return null
                host = parsed.path.orEmpty().trim('/').lowercase()
            }
            else -> return null
        }
        if (host != "join") return null
        val rawCode = parsed.rawQuery.orEmpty().split("&")
            .map { it.split("=", limit = 2) }
            .firstOrNull { it.getOrNull(0) == "code" }
            ?.getOrNull(1)
            ?.let { URLDecoder.decode(it, "UTF-8") }
            ?: return null
        val code = Invite.normalizeCode(rawCode)
        return code.takeIf { Invite.isValidCode(it) }
    }

    const val webHost = "goldclockapp.com"

    fun joinURL(code: String) = "goldclock://join?code=${Invite.normalizeCode(code)}"

    /** Public HTTPS link of the invite. */
    fun webJoinURL(code: String) = "https://$webHost/join?code=${Invite.normalizeCode(code)}"

    /** Routes a business push. Silent pushes (kind .silent) return false. */
    fun handle(push: BusinessPush): Boolean {
        if (push.kind.endsWith(".silent")) return false
        val id = push.businessID
        val next: Destination = when (push.kind) {
            "sched.new", "sched.upd", "shift.reopen" ->
                Destination.Schedule(id, push.weekKey)
            "req.ok", "req.no", "req.return" -> Destination.Requests(id)
            // Goes to the peer who spoke when the push carries it, otherwise to the inbox.
            "chat.team", "chat.dm" -> Destination.Chat(
                id,
                push.chatPeer?.let(ChatTarget::Conversation) ?: ChatTarget.Inbox
            )
            "chat.moderated", "chat.report" ->
                Destination.Chat(id, ChatTarget.Reports)
            "chat.report.admin" -> return true // no destination: treated as consumed
            "join" -> Destination.JoinInbox(id)
            "req" -> Destination.Requests(id)
            "shift.assign", "shift.edit", "shift.cancel", "shift.unassign", "shift.unclaim",
            "shift.reinforce" -> Destination.Schedule(id, push.weekKey)
            "biz.closed", "member", "work.approved", "work.rejected",
            "work.edited",
            "pay.changed" -> Destination.Membership(id)
            "swap.in", "work.unplanned" -> Destination.Requests(id)
            else -> Destination.Hub
        }
        pending.value = next
        return true
    }

    /** Chat: silences only if the open conversation is the push's (no peer, no silencing); other
     *  kinds, if the push's business is visible. */
    fun shouldSilence(push: BusinessPush): Boolean {
        if (push.isChat) {
            val peer = push.chatPeer ?: return false
            val c = visibleConversation ?: return false
            return c.first == push.businessID && c.second == peer
        }
        return visibleBusinessID.value == push.businessID
    }

    /** Local reminder tapped (identifiers gc.constraints.* / gc.shift.*). Without
     *  businessID/shiftID it goes to the Hub. */
    fun handle(
        localNotificationID: String,
        businessID: String?,
        shiftID: String?,
        weekKey: String?,
        dayKey: String?
    ): Boolean {
        when {
            localNotificationID.startsWith(constraintsPrefix) && businessID != null -> {
                pending.value = Destination.Availability(businessID, weekKey)
                return true
            }
            localNotificationID.startsWith(reminderPrefix) -> {
                if (businessID == null || shiftID == null) {
                    pending.value = Destination.Hub
                } else if (localNotificationID.endsWith(".start")) {
                    pending.value = Destination.StartShift(businessID, shiftID)
                } else {
                    pending.value = Destination.Schedule(businessID, dayKey)
                }
                return true
            }
            else -> return false
        }
    }
}
