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
 * Roteia pushes de negócio (pushes silenciosos ignorados), links de convite e toques em
 * lembretes locais de turno (businessID/shiftID/weekKey/dayKey) para um destino pendente.
 */
object BusinessRouter {

    const val constraintsPrefix = "gc.constraints."
    const val reminderPrefix = "gc.shift."

    /** Aonde levar (e com quais foco/drill-down opcionais). */
    sealed class Destination {
        data class Chat(val businessID: String, val target: ChatTarget) : Destination()
        data class Requests(val businessID: String) : Destination()
        data class Schedule(val businessID: String, val weekKey: String?) : Destination()
        data class JoinInbox(val businessID: String) : Destination()
        data class Membership(val businessID: String) : Destination()
        data class StartShift(val businessID: String, val shiftID: String) : Destination()
        data class Availability(val businessID: String, val weekKey: String?) : Destination()
        object Hub : Destination()
        data class Join(val code: String) : Destination()                 // aceitar por link (goldclock://join)

        /** Negócio do destino; Hub e Join não têm. */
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

    /** Negócio visível na tela. O token evita que a saída de uma sessão apague o registro
     *  de outra. */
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

    /** Pedido para fechar o Hub. */
    val closeHubRequested = MutableStateFlow(false)
    fun requestCloseHub() { closeHubRequested.value = true }

    val isSettingUpBusiness = MutableStateFlow(false)

    /**
     * Conversa aberta na tela (businessID, peer); o silenciamento de push de chat compara
     * com ela.
     */
    var visibleConversation: Pair<String, ChatPeer>? = null

    val notice = MutableStateFlow<String?>(null)   // aviso curto

    /** Lê goldclock://join?code=... (ou o mesmo por https://goldclockapp.com/join).
     *  Não-join → false (não tocamos pending). */
    fun handle(url: Uri): Boolean {
        val code = joinCode(url) ?: return false
        pending.value = Destination.Join(code)
        return true
    }

    fun joinCode(url: Uri): String? = joinCode(url.toString())

    /** Código normalizado se o texto é um convite aceitável (goldclock:// ou o link https do
     *  servidor); qualquer outra coisa → null sem tocar em nada. */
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

    /** Link HTTPS público do convite. */
    fun webJoinURL(code: String) = "https://$webHost/join?code=${Invite.normalizeCode(code)}"

    /** Roteia um push de negócio. Pushes silenciosos (kind .silent) retornam false. */
    fun handle(push: BusinessPush): Boolean {
        if (push.kind.endsWith(".silent")) return false
        val id = push.businessID
        val next: Destination = when (push.kind) {
            "sched.new", "sched.upd", "shift.reopen" ->
                Destination.Schedule(id, push.weekKey)
            "req.ok", "req.no", "req.return" -> Destination.Requests(id)
            // Leva ao peer que falou quando o push o traz, senão à caixa de entrada.
            "chat.team", "chat.dm" -> Destination.Chat(
                id,
                push.chatPeer?.let(ChatTarget::Conversation) ?: ChatTarget.Inbox
            )
            "chat.moderated", "chat.report" ->
                Destination.Chat(id, ChatTarget.Reports)
            "chat.report.admin" -> return true // sem destino: tratado como consumido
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

    /** Chat: silencia só se a conversa aberta é a do push (sem peer não silencia); outros
     *  kinds, se o negócio do push está visível. */
    fun shouldSilence(push: BusinessPush): Boolean {
        if (push.isChat) {
            val peer = push.chatPeer ?: return false
            val c = visibleConversation ?: return false
            return c.first == push.businessID && c.second == peer
        }
        return visibleBusinessID.value == push.businessID
    }

    /** Lembrete local tocado (identifiers gc.constraints.* / gc.shift.*). Sem businessID/shiftID
     *  leva ao Hub. */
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
