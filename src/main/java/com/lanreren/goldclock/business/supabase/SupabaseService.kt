package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.R
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.GC
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.MemoryCodeVerifierCache
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.NotFoundRestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.exceptions.UnauthorizedRestException
import io.github.jan.supabase.postgrest.Postgrest
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * The one Supabase client of the business side (Postgrest and Auth), and the wrapper every
 * server call goes through: [perform] turns whatever the call throws into a [BusinessError].
 * The server's URL and key come from the `supabase_url` / `supabase_anon_key` settings.
 */
object SupabaseService {
    private var current: SupabaseClient? = null

    val client: SupabaseClient
        get() = current ?: connect(GC.app.getString(R.string.supabase_url), GC.app.getString(R.string.supabase_anon_key))

    /** Builds the client for [url] with [key]; later calls replace the client. */
    fun connect(url: String, key: String): SupabaseClient = createSupabaseClient(url, key) {
        install(Postgrest)
        install(Auth) {
            sessionManager = AuthService.StoredSession
            codeVerifierCache = MemoryCodeVerifierCache()
            // The sign-in callback link (goldclock://auth#access_token=…) that AuthService.handle reads
            scheme = "goldclock"
            host = "auth"
        }
    }.also { current = it }

    /** The signed-in user's id (lowercase), or null when signed out. */
    val userID: String? get() = AuthService.currentUserID

    /** The per-account folder name for files kept on the device. */
    val userFolderName: String get() = userID ?: "signed-out"

    /** Runs one server call, for a signed-in user unless [signedIn] is false; any failure comes out as a [BusinessError]. */
    suspend fun <T> perform(label: String, signedIn: Boolean = true, block: suspend () -> T): T {
        if (signedIn && userID == null) throw BusinessError.NotSignedIn
        return try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw map(e)
        }
    }

    /** The first row of a result that must hold one. */
    fun <T> first(list: List<T>): T = list.firstOrNull() ?: throw BusinessError.NotFound

    /** Maps a failure to the error the UI shows; server refusals arrive as short codes. */
    fun map(e: Throwable): BusinessError = when (e) {
        is BusinessError -> e
        is AuthRestException -> if (e.statusCode == 429) BusinessError.RateLimited(60.0) else BusinessError.NotSignedIn
        is RestException -> code(e.error.trim(), e) ?: when {
            e is UnauthorizedRestException && e.statusCode == 401 -> BusinessError.NotSignedIn
            e.statusCode == 403 -> BusinessError.PermissionDenied
            e is NotFoundRestException -> BusinessError.Unavailable
            e.statusCode == 409 -> BusinessError.AlreadyExists
            e.statusCode == 429 -> BusinessError.RateLimited(60.0)
            e.statusCode >= 500 -> BusinessError.ServiceUnavailable
            else -> BusinessError.Unknown(e.error)
        }
        is HttpRequestException, is HttpRequestTimeoutException, is IOException -> BusinessError.Offline
        else -> BusinessError.Unknown(e.message ?: e.toString())
    }

    private val chatCodes = setOf(
        "too_many_messages", "blocked", "empty_message", "no_device", "message_too_long", "too_long",
        "too_short", "objectionable_content", "too_many_suggestions", "reason_too_long", "author_is_owner",
        "not_admin", "no_recipient", "no_report", "leaderboard_off",
    )

    private fun code(code: String, e: RestException): BusinessError? = when (code) {
        in chatCodes -> BusinessError.Chat(code)
        "not_signed_in" -> BusinessError.NotSignedIn
        "permission_denied" -> BusinessError.PermissionDenied
        "not_owner" -> BusinessError.NotOwner
        "not_member" -> BusinessError.NotMember
        "not_found" -> BusinessError.NotFound
        "already_exists", "already_member" -> BusinessError.AlreadyExists
        "invalid_code" -> BusinessError.InvalidCode
        "invite_expired" -> BusinessError.InviteExpired
        "own_business" -> BusinessError.OwnBusiness
        "business_closed" -> BusinessError.BusinessClosed
        "role_not_allowed" -> BusinessError.RoleNotAllowed
        "doubles_not_allowed" -> BusinessError.DoublesNotAllowed
        "shift_not_open" -> BusinessError.ShiftNotOpen
        "already_assigned" -> BusinessError.AlreadyAssigned
        "slot_full" -> BusinessError.SlotFull
        "too_late_to_unclaim" -> BusinessError.TooLateToUnclaim(e.description?.trim()?.toDoubleOrNull() ?: 24.0)
        "stale" -> BusinessError.Stale
        "role_in_use" -> BusinessError.RoleInUse
        "conflict" -> BusinessError.Conflict
        "impossible_hours" -> BusinessError.InvalidInput(code)
        else -> null
    }
}
