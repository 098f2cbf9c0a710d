package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.BlockedPerson
import com.lanreren.goldclock.business.model.ChatInboxRow
import com.lanreren.goldclock.business.model.ChatLimits
import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.ChatReport
import com.lanreren.goldclock.business.supabase.SupabaseService

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Team chat, through the database's chat RPCs. Every call goes through
 * [SupabaseService.perform].
 */
object ChatService {
    /**
     * A getter rather than a stored value, so every call reads the client SupabaseService holds at
     * that moment.
     */
    internal val client: SupabaseClient get() = SupabaseService.client

    // Lower-cases an ID for the database's uuid parameters.
    private fun JsonObject.Companion.uuid(id: String?): String? {
        // A null ID stays null. Only the letter case of a non-null ID is changed.
        return id?.lowercase()
    }

    // ── Reads ────────────────────────────────────────────────────────────────

    /** The conversation list for [business]. */
    suspend fun inbox(business: String): List<ChatInboxRow> = SupabaseService.perform("chat_inbox") {
        client.postgrest.rpc(
            "chat_inbox",
            buildJsonObject { put("p_business", business) }
        ).decodeList()
    }

    /**
     * Messages exchanged with [peer] in [business], at most [limit], optionally
     * only those before [before].
     */
    suspend fun messages(
        business: String,
        peer: ChatPeer,
        before: Long? = null,
        limit: Int = ChatLimits.pageSize,
    ): List<ChatMessage> = SupabaseService.perform("chat_messages") {
        client.postgrest.rpc(
            "chat_messages",
            buildJsonObject {
                put("p_business", business)
                put("p_with", peer.userID)
                // The key is always sent, as JSON null when there is no cursor, rather than left
                // out, so the RPC always gets a value for p_before. With no cursor, no "before"
                // filter is applied.
                if (before != null) put("p_before", before) else put("p_before", JsonNull)
                put("p_limit", limit)
            }
        ).decodeList()
    }

    // ── Writes ───────────────────────────────────────────────────────────────

    /**
     * Send [body] to [peer] in [business] and return the stored message.
     */
    suspend fun send(business: String, peer: ChatPeer, body: String): ChatMessage {
        val inserted = SupabaseService.perform("send_message") {
            client.postgrest.rpc(
                "send_message",
                buildJsonObject {
                    put("p_business", business)
                    put("p_to", peer.userID)
                    put("p_body", body)
                }
            ).decodeList<ChatMessage>()
        }
        // The RPC result is decoded as a list, and the single stored message is taken from it; an
        // empty list throws NotFound.
        return SupabaseService.first(inserted)
    }

    /** Delete a message. */
    suspend fun delete(messageID: Long) {
        rpcIgnoringResult(
            "delete_message",
            buildJsonObject { put("p_id", messageID) }
        )
    }

    // ── Moderation ───────────────────────────────────────────────────────────

    suspend fun report(messageID: Long, reason: String?): Long {
        // A reason that is empty after cleaning is sent as null.
        val clean = reason?.let { ChatLimits.clean(it) }?.takeIf { it.isNotEmpty() }
        return SupabaseService.perform("report_message") {
            client.postgrest.rpc(
                "report_message",
                buildJsonObject {
                    put("p_id", messageID)
                    // When clean is null, put writes a JSON null, so an empty or
                    // blank-after-cleaning reason reaches the database as null, not as an empty
                    // string.
                    put("p_reason", clean)
                }
            ).decodeAs<Long>()
        }
    }

    // ── Team-lead: reports ───────────────────────────────────────────────────

    suspend fun reports(business: String): List<ChatReport> =
        SupabaseService.perform("chat_reports") {
            client.postgrest.rpc(
                "chat_reports",
                buildJsonObject { put("p_business", business) }
            ).decodeList()
        }

    // ── Blocks ───────────────────────────────────────────────────────────────

    suspend fun block(user: String) {
        rpcIgnoringResult(
            "block_user",
            buildJsonObject { put("p_user", user.lowercase()) }
        )
    }

    suspend fun unblock(user: String) {
        rpcIgnoringResult(
            "unblock_user",
            buildJsonObject { put("p_user", user.lowercase()) }
        )
    }

    suspend fun blocks(): List<BlockedPerson> = SupabaseService.perform("my_blocks") {
        // Takes no parameters. Only the RPC decides whose blocks are returned.
        client.postgrest.rpc("my_blocks").decodeList()
    }

    // ── Read receipts ────────────────────────────────────────────────────────

    /** Mark the conversation with [peer] in [business] read up to [upTo]. */
    suspend fun markRead(business: String, peer: ChatPeer, upTo: Long?) {
        rpcIgnoringResult(
            "mark_read",
            buildJsonObject {
                put("p_business", business)
                put("p_with", peer.userID)
                // As with p_before in messages, p_up_to is sent as an explicit JSON null when
                // there is no upTo, so the parameter is always present.
                if (upTo != null) put("p_up_to", upTo) else put("p_up_to", JsonNull)
            }
        )
    }

    // ── Team-lead: team chat ─────────────────────────────────────────────────

    /**
     * Mute or unmute the team chat for [business].
     */
    suspend fun setTeamMuted(business: String, muted: Boolean) {
        rpcIgnoringResult(
            "set_team_chat_muted",
            buildJsonObject {
                put("p_business", business)
                put("p_muted", muted)
            }
        )
    }

    /** Call an RPC we don't need the response body from. */
    private suspend fun rpcIgnoringResult(function: String, params: JsonObject) {
        // The response body is never decoded. Errors still go through perform under the RPC's own
        // name.
        SupabaseService.perform(function) {
            client.postgrest.rpc(function, params)
        }
    }
}
