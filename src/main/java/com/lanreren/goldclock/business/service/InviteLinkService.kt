/*
 * Creates, stores and opens business invite links. createLink gets a 24-hour code from the
 * server's create_invite RPC and appends a Link to a JSON list kept in prefs under one key.
 * currentLink and removeExpired read that same list. open first offers a URI to BusinessRouter,
 * and only if the router declines does it check for a goldclock join link.
 */
package com.lanreren.goldclock.business.service

import android.net.Uri
import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.supabase.GCInviteRow
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Shareable invite links for a business, kept in local prefs. Valid for 24h. */
object InviteLinkService {
    /** 24h. */
    const val validitySeconds: Double = 24.0 * 60 * 60

    /**
     * expiresAt is in epoch milliseconds, matching System.currentTimeMillis.
     */
    @Serializable
    data class Link(val url: String, val code: String, val expiresAt: Long, val businessID: String) {
        fun isUsable(): Boolean = expiresAt > System.currentTimeMillis()
    }

    private const val StoreKey = "gc.inviteLinks"

    private val client get() = SupabaseService.client

    /**
     * A link with 59 minutes left is skipped here even though isUsable is still true; null means
     * no such link exists.
     */
    fun currentLink(businessID: String): Link? {
        // Only links with more than an hour left; of those, the one expiring last.
        return stored()
            .filter { it.businessID == businessID && it.expiresAt - System.currentTimeMillis() > 3_600_000L }
            .maxByOrNull { it.expiresAt }
    }

    suspend fun createLink(business: Business, isEnglish: Boolean): Link {
        // Stops before any network call when there is no signed-in user.
        if (SupabaseService.userID == null) throw BusinessError.NotSignedIn
        val row = SupabaseService.perform("create_invite") {
            client.postgrest.rpc("create_invite", buildJsonObject {
                put("p_business", business.id); put("p_is_link", true); put("p_hours", 24)
            }).decodeAs<GCInviteRow>()
        }
        val link = Link(
            url = BusinessRouter.joinURL(row.code),
            code = row.code,
            expiresAt = row.expires_at.toEpochMilli(),
            businessID = business.id,
        )
        // Re-reads storage and appends, so older links stay until removeExpired drops them.
        save(stored() + link)
        BizLog.log("invite link created for ${business.name}, valid until ${row.expires_at}")
        return link
    }

    /** Revokes expired links on the server (errors ignored) and drops them from local storage. */
    suspend fun removeExpired() {
        val expired = stored().filter { !it.isUsable() }
        if (expired.isEmpty()) return
        for (link in expired) {
            // A failed revoke is ignored, and the link is still removed locally below.
            try {
                client.postgrest.rpc("revoke_invite", buildJsonObject { put("p_code", link.code) })
            } catch (_: Exception) {
            }
        }
        // Filters by the current time again, so a link that expired during the revoke calls is
        // dropped too.
        save(stored().filter { it.isUsable() })
    }

    private fun stored(): List<Link> {
        // A missing key and unparseable JSON both give an empty list, and the next save overwrites
        // the bad data.
        val raw = GC.prefs.getString(StoreKey, null) ?: return emptyList()
        return try {
            GCJson.json.decodeFromString(ListSerializer(Link.serializer()), raw)
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun save(links: List<Link>) {
        // apply writes to disk in the background, but the in-memory prefs change at once, so the
        // next stored() sees it.
        GC.prefs.edit().putString(StoreKey, GCJson.json.encodeToString(ListSerializer(Link.serializer()), links)).apply()
    }

    /** Opens a join link. Returns whether the router handled it; an unhandled join link shows a
     *  notice and sends the user to the hub. */
    fun open(url: Uri): Boolean {
        if (BusinessRouter.handle(url)) { BusinessSyncCoordinator.markFeatureUsed(); return true }
        if (isJoinLink(url)) {
            BusinessRouter.notice.value = if (LocalUser.isEnglish) "This link isn't a Money Clock invite."
            else "הקישור הזה אינו הזמנה לשעון הכסף."
            BusinessRouter.pending.value = BusinessRouter.Destination.Hub
        }
        return false
    }

    // Scheme and host are compared case-insensitively.
    private fun isJoinLink(url: Uri): Boolean {
        val scheme = url.scheme?.lowercase() ?: return false
        if (scheme != "goldclock") return false
        val host = url.host ?: url.path.orEmpty().trim('/')
        return host.lowercase() == "join"
    }
}
