package com.lanreren.goldclock.business.service

import android.provider.Settings
import com.google.firebase.messaging.FirebaseMessaging
import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID

/** Push tokens — registers/unregisters the FCM token for the signed-in user. The token lives in
 *  `device_tokens`; it is (re)claimed through the `claim_device_token` database function.
 *
 *  The last successful registration remembers what it sent (token, account, language, device, version)
 *  and is skipped while all of that is unchanged and younger than [minIntervalMs]. The sync time and
 *  signature are saved together in one preference write only after the Supabase call succeeds. */
object SubscriptionService {
    private const val deviceKey = "gc.push.deviceUUID"
    private const val tokenKey = "gc.push.deviceToken"
    private const val lastSyncKey = "gc.push.lastSync"
    /** The last successful registration's signature: token + account + language + device + version. */
    private const val lastSyncSignatureKey = "gc.push.lastSignature"
    private const val version = "7" // part of the sync signature; changing it forces a re-sync
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private const val minIntervalMs = 6L * 60 * 60 * 1000

    /** Stable per-device identifier: a name-based UUID derived from `Settings.Secure.ANDROID_ID`, cached in
     *  preferences after the first derivation. Null only if ANDROID_ID is unreadable.
     *  Deriving it also drops the old `gc.push.deviceID` preference. */
    fun getDeviceID(): String? {
        // A cached value wins even if ANDROID_ID later changes, which keeps the ID stable for the
        // life of the preferences.
        GC.prefs.getString(deviceKey, null)?.let { return it }
        // Derive once from "android:<ANDROID_ID lowercased>", then cache so ANDROID_ID isn't read again.
        val androidId = try {
            Settings.Secure.getString(GC.app.contentResolver, Settings.Secure.ANDROID_ID)?.lowercase()
        } catch (e: Exception) {
            null
        } ?: return null
        // nameUUIDFromBytes gives a version 3 (MD5) UUID, so the same ANDROID_ID always maps to
        // the same ID.
        val uuid = UUID.nameUUIDFromBytes(("android:$androidId").toByteArray(Charsets.UTF_8)).toString()
        GC.prefs.edit().putString(deviceKey, uuid).remove("gc.push.deviceID").apply()
        return uuid
    }

    private val storedToken: String? get() = GC.prefs.getString(tokenKey, null)
    private fun setStoredToken(v: String?) {
        if (v != null) GC.prefs.edit().putString(tokenKey, v).apply()
        else GC.prefs.edit().remove(tokenKey).apply()
    }

    /** Pull the current token from FCM (async) and register it. */
    fun fetchToken() {
        try {
            // The task fails silently apart from the success listener; the catch only covers a
            // throw while asking for the token.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { t -> if (!t.isNullOrEmpty()) register(t) }
        } catch (e: Exception) { BizLog.error("fcm token", e) }
    }

    /** Store a (possibly rotated) token and re-register. */
    fun register(newToken: String) {
        val token = newToken.trim()
        if (token.isEmpty()) return
        // Compared after trimming, so a token that differs only by surrounding whitespace is not
        // treated as rotated.
        if (token != storedToken) {
            setStoredToken(token)
            // Changed token → re-register immediately, even if a (now-stale) sync entry from the old token is fresh.
            resetThrottle()
            // Only the first 8 characters reach the log, keeping the full token out of it.
            BizLog.log("push token registered (${token.take(8)}…)")
        }
        // Re-sync only if signed in.
        val uid = SupabaseService.userID ?: return
        // Sync is fire-and-forget on the shared scope; failures are logged inside syncIfNeeded,
        // not returned here.
        GC.scope.launch { syncIfNeeded(emptyList(), uid, LocalUser.isEnglish) }
    }

    /** (Re)claim the current token for [me] in the user's language. No-op when there's no token,
     *  or nothing has changed since the last successful registration that was sent recently.
     *  [force] re-registers even when nothing appears changed from what was previously sent. */
    suspend fun syncIfNeeded(memberships: List<BusinessMembership>, me: String, isEnglish: Boolean, force: Boolean = false) {
        val token = storedToken ?: return // no FCM token yet — nothing to register
        val language = if (isEnglish) "en" else "he"
        val deviceKey = getDeviceID() // stable per-device identifier, may be null
        // Sync signature = token + owner + language + device + version. Any change → sync immediately
        // (a new token, language flip, a different user on this phone, a different device,
        // or a version bump all bypass the throttle).
        val signature = listOf(token, me, language, deviceKey ?: "-", "v$version").joinToString("|")
        val last = GC.prefs.getLong(lastSyncKey, 0L)
        // Both the stored signature must match and the last sync must be under six hours old to
        // skip; a removed signature or a zero sync time makes the check fail, so the call runs.
        if (!force && GC.prefs.getString(lastSyncSignatureKey, null) == signature &&
            System.currentTimeMillis() - last < minIntervalMs) return
        try {
            SupabaseService.perform("claim_device_token") {
                SupabaseService.client.postgrest.rpc("claim_device_token", buildJsonObject {
                    put("p_token", token); put("p_platform", "android"); put("p_language", language)
                    // The key is always sent, as JSON null when there is no device ID, so the
                    // call's argument set does not vary.
                    if (deviceKey != null) put("p_device", deviceKey) else put("p_device", JsonNull)
                })
            }
            // Commit sync time + signature together after the server accepted the call.
            GC.prefs.edit()
                .putLong(lastSyncKey, System.currentTimeMillis())
                .putString(lastSyncSignatureKey, signature)
                .apply()
        } catch (e: Exception) {
            BizLog.error("register device token", e)
            // Not committed → the next trigger retries regardless of the cooldown
            GC.prefs.edit().remove(lastSyncSignatureKey).apply()
        }
    }

    /** Remove this device's token row from the server while signed in; when already signed out the row
     *  is left on the server. The sync throttle is reset in every case. */
    suspend fun removeToken() {
        try {
            // The early return still runs the finally block, so the throttle is reset even when no
            // token was ever stored.
            val token = storedToken ?: return
            if (SupabaseService.userID != null) {
                try {
                    SupabaseService.perform("remove device token") {
                        // Deletes by token only, so any row holding this token is removed whatever
                        // its owner.
                        SupabaseService.client.postgrest.from("device_tokens").delete { filter { eq("token", token) } }
                    }
                } catch (e: Exception) { BizLog.error("remove device token", e) }
            } else BizLog.log("push token left on the server: already signed out")
        } finally {
            // Runs on every path, including failed deletes and the signed-out case, so the next
            // sign-in registers at once.
            resetThrottle()
        }
    }

    /** Forget the throttle entirely (last sync + signature) so the next register/sync runs
     *  immediately, regardless of how recent the last sync was. */
    fun resetThrottle() {
        GC.prefs.edit().remove(lastSyncKey).remove(lastSyncSignatureKey).apply()
    }
}
