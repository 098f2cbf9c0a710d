/*
 * Keeps the business side's sign-in state and runs every sign-in path: email code, Google, the
 * callback link, sign-out and account deletion. Each action runs inside busy, which raises isBusy,
 * clears error and stores any failure in error instead of throwing it. Each action then ends in
 * adopt, which reads the id from the auth session and updates _userID. StoredSession keeps that
 * session in the app's preferences. start must run after launch so auth loads the stored session
 * before adopt reads it.
 */
package com.lanreren.goldclock.business.supabase

import android.content.Intent
import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.BusinessEvents
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.removeTokenJob
import com.lanreren.goldclock.stubs.GoogleAccountPicker
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.parseSessionFromFragment
import io.github.jan.supabase.auth.providers.Google
import io.github.jan.supabase.auth.providers.builtin.IDToken
import io.github.jan.supabase.auth.providers.builtin.OTP
import io.github.jan.supabase.auth.user.UserSession
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The business side's sign-in (Supabase Auth): an email one-time code, Google, sign out and
 * account deletion. [userID] follows the session; a change of user is announced on
 * [BusinessEvents.userDidChange] with the previous id.
 */
object AuthService {
    /**
     * Read from SupabaseService.client on every use, so a client replaced by connect is the one
     * used.
     */
    private val auth get() = SupabaseService.client.auth

    /**
     * Seeded from the session in preferences, lowercased like adopt's ids, so the last user is
     * known at launch before auth has finished initializing.
     */
    private val _userID by lazy { MutableStateFlow(StoredSession.stored()?.user?.id?.lowercase()) }
    val userID: StateFlow<String?> get() = _userID.asStateFlow()
    val currentUserID: String? get() = _userID.value
    val isSignedIn: Boolean get() = currentUserID != null

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()
    val error = MutableStateFlow<BusinessError?>(null)
    private val _pendingEmail = MutableStateFlow<String?>(null)
    /** The address a code was sent to, while the code is awaited. */
    val pendingEmail: StateFlow<String?> = _pendingEmail.asStateFlow()
    /**
     * A read-only view of a flow that stays true.
     */
    val googleAvailable: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()

    /** Loads the stored session (refreshing it when due) and adopts its user. */
    suspend fun start() {
        // A failed initialization is only logged; adopt still runs and takes whatever session auth
        // holds, possibly none.
        try {
            auth.awaitInitialization()
        } catch (e: Exception) {
            BizLog.error("auth start", e)
        }
        adopt()
    }

    fun adoptStoredSessionIfNeeded() {
        // Acts only when no user has been adopted yet but preferences still hold a session; start
        // then runs on GC.scope.
        if (currentUserID == null && StoredSession.stored() != null) GC.scope.launch { start() }
    }

    suspend fun sendEmailCode(email: String) = busy {
        val address = email.trim().lowercase()
        auth.signInWith(OTP) { this.email = address; createUser = true }
        // Set only after the code was sent; if signInWith throws, busy records the error and the
        // earlier pending address stays.
        _pendingEmail.value = address
    }

    suspend fun verifyEmailCode(code: String) {
        // With no address pending this returns at once, without touching isBusy or error.
        val email = _pendingEmail.value ?: return
        busy {
            try {
                auth.verifyEmailOtp(OtpType.Email.EMAIL, email, code.trim())
            } catch (e: Exception) {
                // Cancellation and offline failures pass through as they are, so busy maps the
                // latter to Offline; any other failure becomes InvalidInput with a message in the
                // user's language.
                if (e is kotlin.coroutines.cancellation.CancellationException) throw e
                if (SupabaseService.map(e) is BusinessError.Offline) throw e
                throw BusinessError.InvalidInput(
                    if (LocalUser.isEnglish) "The code is wrong or has expired." else "הקוד שגוי או שפג תוקפו."
                )
            }
            // Cleared only after a correct code, so a wrong one leaves the address pending for
            // another try.
            _pendingEmail.value = null
            adopt()
        }
    }

    fun cancelEmailCode() {
        _pendingEmail.value = null
        error.value = null
    }

    suspend fun signInWithGoogle() = busy {
        // No token from the picker ends the call with no sign-in and no error.
        val token = GoogleAccountPicker.pickIdToken() ?: return@busy
        auth.signInWith(IDToken) { idToken = token; provider = Google }
        adopt()
    }

    /** Signs out; the outbox and the cached business data of this account go with it. */
    suspend fun signOut() {
        busy {
            // removeTokenJob runs before auth.signOut, while the session still exists.
            try {
                removeTokenJob()
                auth.signOut()
            } finally {
                eraseLocal()
                auth.clearSession()
                adopt()
            }
        }
    }

    /** Deletes the account on the server and signs out; true when it went. */
    suspend fun deleteAccount(): Boolean {
        // Set only after every step succeeds; if the server call throws, busy stores the error,
        // local data and session stay, and false is returned.
        var ok = false
        busy {
            SupabaseService.perform("delete account") { SupabaseService.client.postgrest.rpc("delete_account") }
            // Runs before adopt, while currentUserID still names the account being deleted.
            eraseLocal()
            auth.clearSession()
            adopt()
            ok = true
        }
        return ok
    }

    suspend fun setDisplayName(name: String) = saveProfile { put("display_name", name) }

    suspend fun setLanguage(language: String) = saveProfile { put("language", language) }

    private suspend fun saveProfile(values: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
        // Signed out, this returns without a call; unlike the busy actions, perform's errors reach
        // the caller.
        val me = currentUserID ?: return
        SupabaseService.perform("profile") {
            SupabaseService.client.postgrest.from("profiles").update(buildJsonObject(values)) { filter { eq("id", me) } }
        }
    }

    /** The auth callback link (a magic link's `#access_token=…`); true when it was one. */
    fun handle(intent: Intent): Boolean {
        // Returns false for a link with no fragment or no access_token, so the caller can handle
        // it another way.
        val fragment = intent.data?.fragment ?: return false
        if (!fragment.contains("access_token=")) return false
        // The session is imported on GC.scope after true is returned; a failed import shows up
        // only in error.
        GC.scope.launch {
            busy {
                auth.importSession(auth.parseSessionFromFragment(fragment))
                _pendingEmail.value = null
                adopt()
            }
        }
        return true
    }

    private fun eraseLocal() {
        OfflineQueue.eraseForCurrentUser()
        BusinessCache.eraseForCurrentUser()
    }

    private fun adopt() {
        // Equal ids return early, so repeated adopt calls emit nothing; signing in from signed out
        // emits the empty string as the previous id.
        val next = auth.currentSessionOrNull()?.user?.id?.lowercase()
        val previous = _userID.value
        if (next == previous) return
        _userID.value = next
        BusinessEvents.userDidChange.tryEmit(previous ?: "")
    }

    private suspend fun busy(block: suspend () -> Unit) {
        _isBusy.value = true
        error.value = null
        // Cancellation is rethrown, so a cancelled coroutine stops instead of showing an error.
        try {
            block()
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = SupabaseService.map(e)
        } finally {
            _isBusy.value = false
        }
    }

    /** Keeps the session in the app's preferences, so a restart stays signed in. */
    internal object StoredSession : SessionManager {
        private const val key = "gc.auth.session"
        /**
         * Unknown fields in a stored session are ignored instead of failing the decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * A missing or undecodable stored session reads as null, which counts as signed out.
         */
        fun stored(): UserSession? = try {
            GC.prefs.getString(key, null)?.let { json.decodeFromString(UserSession.serializer(), it) }
        } catch (_: Exception) {
            null
        }

        override suspend fun saveSession(session: UserSession) {
            // apply writes to disk in the background; the in-memory preferences change at once.
            GC.prefs.edit().putString(key, json.encodeToString(UserSession.serializer(), session)).apply()
        }

        override suspend fun loadSession(): UserSession? = stored()

        override suspend fun deleteSession() {
            GC.prefs.edit().remove(key).apply()
        }
    }
}
