package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.GC
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Ideas for the app, sent to the server (at most five a week, signed in or not), and the
 * once-only prompt that asks for them after some launches.
 */
object SuggestionService {
    private const val launchesKey = "gc.suggest.launches"
    private const val askedKey = "gc.suggest.asked"
    private const val installKey = "gc.suggest.install"
    private const val launchesBeforeAsking = 5

    /** The part of the app the person is in, sent along with a suggestion. */
    object Context {
        var current: String? = null
    }

    private val _left = MutableStateFlow<Int?>(null)
    /** Suggestions left this week; null until known. */
    val left: StateFlow<Int?> = _left.asStateFlow()
    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()
    val error = MutableStateFlow<BusinessError?>(null)

    /** This install's id, made on first use: with nobody signed in, the allowance is counted for it. */
    private val install: String?
        get() = if (SupabaseService.userID != null) null else GC.prefs.getString(installKey, null)
            ?: UUID.randomUUID().toString().also { GC.prefs.edit().putString(installKey, it).apply() }

    suspend fun refreshLeft() {
        try {
            _left.value = SupabaseService.perform("suggestions_left", signedIn = false) {
                SupabaseService.client.postgrest.rpc("suggestions_left", buildJsonObject {
                    put("p_device", install)
                }).decodeAs<Int>()
            }
        } catch (_: BusinessError) {
        }
    }

    /** Sends [text]; true when the server took it. */
    suspend fun send(text: String, context: String? = Context.current): Boolean {
        _isSending.value = true
        error.value = null
        return try {
            _left.value = SupabaseService.perform("send_suggestion", signedIn = false) {
                SupabaseService.client.postgrest.rpc("send_suggestion", buildJsonObject {
                    put("p_text", text)
                    put("p_context", context)
                    put("p_device", install)
                }).decodeAs<Int>()
            }
            true
        } catch (e: BusinessError) {
            error.value = e
            false
        } finally {
            _isSending.value = false
        }
    }

    fun noteLaunch() {
        GC.prefs.edit().putInt(launchesKey, GC.prefs.getInt(launchesKey, 0) + 1).apply()
    }

    fun markAsked() {
        GC.prefs.edit().putBoolean(askedKey, true).apply()
    }

    val shouldAsk: Boolean
        get() = !GC.prefs.getBoolean(askedKey, false) && GC.prefs.getInt(launchesKey, 0) >= launchesBeforeAsking
}
