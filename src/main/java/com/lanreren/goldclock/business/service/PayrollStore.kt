package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.OvertimeRules
import com.lanreren.goldclock.business.model.PayrollSettings
import com.lanreren.goldclock.business.supabase.GCPayrollRow
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Wages and overtime rules, synced to one server row per business, keyed by
 *  business_id. Stored locally too, so the numbers are on the screen before the
 *  network answers. */
object PayrollStore {

    private fun key(businessID: String) = "gc.payroll.$businessID"
    private const val unsentKey = "gc.payrollUnsent"
    private const val accountKey = "gc.payrollAccount"

    // How often a device asks the server whether another device has changed the rates.
    private const val refreshEveryMs = 60_000L

    /** Ticks whenever the settings for a business change, so the screen can redraw. */
    private val _revision = MutableStateFlow(0)
    val revision: StateFlow<Int> = _revision.asStateFlow()

    /** What this phone knows. */
    private val onDevice = mutableMapOf<String, PayrollSettings>()

    /** Businesses whose settings never reached the server and must be sent before anything
     *  else. Persisted, so a rate changed offline survives the app being closed. */
    private var unsent: MutableSet<String> =
        GC.prefs.getStringSet(unsentKey, emptySet())?.toMutableSet() ?: mutableSetOf()

    /** When each business was last asked about. */
    private val lastAsked = mutableMapOf<String, Long>()

    // ── Reading ──────────────────────────────────────────────────────────────

    /** The settings for a business. Answers from this phone immediately; reconciles with
     *  the server behind it. */
    fun settings(businessID: String): PayrollSettings {
        forgetIfAnotherAccount()
        val settings = stored(businessID)
        askServer(businessID)
        return settings
    }

    // ── Writing ──────────────────────────────────────────────────────────────

    /** Apply a change. It is on the phone before this returns. The whole document is
     *  saved rather than the one field that changed. */
    fun update(businessID: String, change: (PayrollSettings) -> Unit) {
        forgetIfAnotherAccount()
        // Copied before the change runs, so the object already held in onDevice stays as it was
        // and send can tell the two documents apart.
        val settings = stored(businessID).copy()
        change(settings)
        keep(settings, businessID)
        // Persisted as unsent before the upload starts, so a change made offline or lost to a
        // closed app is retried by a later refresh.
        markUnsent(businessID)

        // Incremented synchronously so the screen redraws with the new value before the network
        // answers.
        _revision.value += 1
        GC.scope.launch { send(businessID) }
    }

    fun setWage(wage: Double?, userID: String, businessID: String, from: String) =
        update(businessID) { it.setWage(wage, userID, from) }

    /** Forget every business's settings and the account they belonged to. */
    fun removeAll() {
        // Every per-business key shares the "gc.payroll." prefix, so one filter over all
        // preference keys removes them all.
        GC.prefs.edit()
            .apply { GC.prefs.all.keys.filter { it.startsWith("gc.payroll.") }.forEach { remove(it) } }
            .remove(unsentKey).remove(accountKey).apply()
        onDevice.clear(); unsent.clear(); lastAsked.clear()
    }

    /** Drop one person's wage from a business's settings. The change reaches the server
     *  like any other. */
    fun forgetPerson(userID: String, businessID: String) =
        update(businessID) { it.wages -= userID }

    /** Drop a business, on this phone and on the server. */
    fun remove(businessID: String) {
        onDevice.remove(businessID)
        GC.prefs.edit().remove(key(businessID)).apply()
        lastAsked.remove(businessID)
        // Only rewrites the persisted set when the business was actually in it.
        if (unsent.remove(businessID)) saveUnsent()
        _revision.value += 1
        GC.scope.launch {
            try {
                SupabaseService.client.postgrest.from("payroll_settings")
                    .delete { filter { eq("business_id", businessID) } }
            } catch (e: Exception) {
            }
        }
    }

    // ── What this phone knows ────────────────────────────────────────────────

    private fun stored(businessID: String): PayrollSettings {
        // The in-memory copy wins over preferences; preferences are read once per business and
        // then cached.
        onDevice[businessID]?.let { return it }
        val read = GC.prefs.getString(key(businessID), null)?.let(PayrollSettings::fromJson)
            ?: PayrollSettings()
        onDevice[businessID] = read
        return read
    }

    private fun keep(settings: PayrollSettings, businessID: String) {
        onDevice[businessID] = settings
        GC.prefs.edit().putString(key(businessID), settings.toJson()).apply()
    }

    private fun markUnsent(businessID: String) {
        // add returns false for a business already marked, so preferences are only written on the
        // first mark.
        if (unsent.add(businessID)) saveUnsent()
    }

    /**
     * An empty set removes the key rather than storing an empty set; a copy is stored so later
     * edits to unsent do not alias the saved value.
     */
    private fun saveUnsent() {
        (if (unsent.isEmpty()) GC.prefs.edit().remove(unsentKey)
         else GC.prefs.edit().putStringSet(unsentKey, unsent.toSet())).apply()
    }

    // ── Meeting the server ───────────────────────────────────────────────────

    /** Signing into a different account finds rates saved by the last. Clear them, or the
     *  first update would write one account's data under another's account. */
    private fun forgetIfAnotherAccount() {
        val account = SupabaseService.userID ?: return
        val remembered = GC.prefs.getString(accountKey, null)
        if (remembered == account) return

        GC.prefs.edit().putString(accountKey, account).apply()
        // The first account seen on this phone adopts whatever is already stored; only a switch
        // from a remembered account clears it.
        if (remembered == null) return

        GC.prefs.edit()
            .apply { GC.prefs.all.keys.filter { it.startsWith("gc.payroll.") }.forEach { remove(it) } }
            .remove(unsentKey).apply()
        onDevice.clear(); unsent.clear(); lastAsked.clear()

        // Bumped from a coroutine rather than inline, so the redraw is not triggered from inside a
        // settings read.
        GC.scope.launch { _revision.value += 1 }
    }

    /** Ask, at most once a minute per business, so a change made on another phone shows
     *  up without the phone being closed. No-op while signed out. */
    private fun askServer(businessID: String) {
        if (SupabaseService.userID == null) return
        val last = lastAsked[businessID]
        // Throttle per business: with 60 000 ms, a read at 10:00:30 after one at 10:00:00 is
        // skipped, and one at 10:01:00 asks again.
        if (last != null && System.currentTimeMillis() - last < refreshEveryMs) return
        // Stamped before the request starts, so a failed fetch also waits the full minute before
        // retrying.
        lastAsked[businessID] = System.currentTimeMillis()
        GC.scope.launch { refresh(businessID) }
    }

    /** Reconcile with the server. A change made on this phone and not yet sent wins
     *  against whatever the server says; otherwise the server's value is taken. */
    private suspend fun refresh(businessID: String) {
        // A change this phone never sent goes up before anything is read back.
        if (unsent.contains(businessID)) { send(businessID); return }

        val row = try {
            SupabaseService.perform("payroll") { fetchRows(businessID) }
        } catch (e: Exception) {
            return
        }

        // Re-check after the await: a change may have landed while the request was in
        // flight, and applying the server's older value now would lose it.
        if (businessID in unsent || businessID in sending) return

        // limit(1) means at most one row; an empty list is read the same as a row with no
        // settings.
        val server = row.firstOrNull()?.settings
        if (server == null) {
            // The server has nothing. If this phone holds real settings, the server
            // gets them.
            if (!isEmptySettings(stored(businessID))) {
                // Marked before sending, because send returns at once for a business that is not
                // in unsent.
                markUnsent(businessID)
                send(businessID)
            }
            return
        }
        // Same value: notify nothing.
        if (server == stored(businessID)) return

        keep(server, businessID)
        _revision.value += 1
    }

    // Businesses with an upload underway, so a second edit made while the first is on
    // the wire reuses it rather than stacking another behind it.
    private val sending = mutableSetOf<String>()

    /** Send a business's settings. Serialized per business: two uploads on the wire at
     *  once could arrive in either order and leave an older document stored.
     *  Reads the settings as they are at the moment it runs, so it always sends the
     *  latest rather than the one that triggered it. */
    private suspend fun send(businessID: String) {
        if (SupabaseService.userID == null) return
        // Only one send per business runs at a time; a caller arriving while one is in flight
        // returns at once and relies on that loop to pick up its change.
        if (businessID in sending) return
        sending.add(businessID)
        try {
            while (true) {
                // Checked inside the loop, so a successful send that finds the settings already
                // cleared from unsent stops without a second upload.
                if (businessID !in unsent) return
                val settings = stored(businessID)

                // Never upload nothing over something.
                if (isEmptySettings(settings) && onDevice[businessID] == null) {
                    BizLog.log("payroll: refusing to upload nothing over $businessID")
                    unsent.remove(businessID); saveUnsent(); return
                }

                try {
                    SupabaseService.perform("payroll upsert") {
                        SupabaseService.client.postgrest.from("payroll_settings")
                            .upsert(GCPayrollRow.of(businessID, settings)) {
                                onConflict = "business_id"
                            }
                    }
                } catch (e: Exception) {
                    // The business stays in unsent, so the next refresh for it calls send before
                    // reading anything back.
                    return   // stays marked; the next refresh retries
                }
                // Compares against the stored document after the await. A change made during the
                // upload replaces the stored object, so inequality means a newer document exists
                // and the loop sends again while still holding the sending slot.
                if (stored(businessID) == settings) {
                    if (unsent.remove(businessID)) saveUnsent()
                    return
                }
                // Changed while the upload was on the wire: send the newer settings.
            }
        } finally {
            // Released in finally so a failed or early-returning upload never leaves the business
            // permanently blocked from sending.
            sending.remove(businessID)
        }
    }

    // ── Wire ─────────────────────────────────────────────────────────────────

    private suspend fun fetchRows(businessID: String): List<GCPayrollRow> =
        SupabaseService.client.postgrest.from("payroll_settings")
            .select(Columns.ALL) {
                filter { eq("business_id", businessID) }
                limit(1)
            }
            .decodeList()

    /**
     * Empty means equal to the defaults, so settings changed and then set back to every default
     * also count as empty.
     */
    private fun isEmptySettings(s: PayrollSettings) = s == PayrollSettings()

    private fun GCPayrollRow.Companion.of(businessID: String, settings: PayrollSettings) =
        GCPayrollRow(
            businessID,
            settings.wages,
            overtimeJSON(settings.overtime),
        )

    // ── Overtime ─────────────────────────────────────────────────────────────

    /** The nested overtime object, in snake_case. */
    fun overtimeJSON(rules: OvertimeRules): Map<String, Double> = mapOf(
        "is_on" to if (rules.isOn) 1.0 else 0.0,
        "daily_hours" to rules.dailyHours,
        "first_tier_hours" to rules.firstTierHours,
        "first_rate" to rules.firstRate,
        "second_rate" to rules.secondRate,
    )

    fun overtimeRules(json: Map<String, Double>?): OvertimeRules {
        // Null or an empty map gives the default rules, with overtime off only if the default has
        // it off.
        if (json.isNullOrEmpty()) return OvertimeRules()
        // Lower-case and strip the separator, so a key written either way reads the same.
        val n = json.mapKeys { it.key.replace("_", "").lowercase() }
        val d = OvertimeRules()
        return OvertimeRules(
            isOn = (n["ison"] ?: 0.0) != 0.0,
            dailyHours = n["dailyhours"] ?: d.dailyHours,
            firstTierHours = n["firsttierhours"] ?: d.firstTierHours,
            firstRate = n["firstrate"] ?: d.firstRate,
            secondRate = n["secondrate"] ?: d.secondRate,
        )
    }

    /** Rebuild the settings from a decoded row. */
    private val GCPayrollRow.settings: PayrollSettings
        get() = PayrollSettings(
            overtime = overtimeRules(overtime),
            wages = rates,
        )
}
