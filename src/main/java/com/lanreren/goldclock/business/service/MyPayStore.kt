package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessEvents
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.model.PayrollSettings
import com.lanreren.goldclock.business.model.WageEntry
import com.lanreren.goldclock.business.supabase.GCMyWageRow
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A member's own hourly rate with an employer — read, never written.
 *
 * Members read their own pay through the `my_wage` RPC. We keep what our own rows say
 * and nothing else.
 */
object MyPayStore {

    /** One employer's rate, remembered so the figure survives a cold start and offline. */
    @Serializable
    data class Rate(
        /** Dated rows, sorted. */
        val entries: List<WageEntry> = emptyList(),
        val readAt: Long,
    ) {
        /** Today's day key — "effective from" dates are day keys, so these are compared
         *  as TEXT, never instants. */
        private val today: String get() = PayrollSettings.dayKey(Instant.now())

        /** The hourly that WORKS right now. A row dated the future has not taken effect yet. */
        val hourly: Double?
            get() {
                // Day keys compare as text here, so the latest row dated today or earlier is the
                // one in effect; with none, there is no rate yet.
                val w = entries.filter { it.from <= today }.maxOrNull() ?: return null
                // A zero or negative rate reads as no rate at all, the same as having no row in
                // effect.
                return w.hourly.takeIf { it > 0 }
            }

        /** The next rise or cut, dated later — so a member knows one is coming. */
        val upcoming: WageEntry? get() = entries.filter { it.from > today }.minOrNull()

        /** When THIS rate took effect — the manager's own date, not our set-up date.
         *  The "0000-01-01" sentinel is not a day at all, so it reads as none. */
        val startedOn: String?
            get() = entries.filter { it.from <= today }.maxOrNull()?.from
                ?.takeIf { it != "0000-01-01" }
    }

    /** business_id → the member's rate with it. */
    private val _rates = MutableStateFlow<Map<String, Rate>>(emptyMap())
    val rates: StateFlow<Map<String, Rate>> = _rates.asStateFlow()

    private val inFlight = mutableSetOf<String>()
    private const val KEY = "gc.myPay"
    private var loaded = false

    /** The rate that works RIGHT NOW — a queued rise does not, a queued cut hasn't. */
    fun hourly(businessID: String) = rate(businessID)?.hourly

    /** The whole rate — its upcoming row too, which is what "pending" reads. */
    fun rate(businessID: String): Rate? {
        load()
        return _rates.value[businessID]
    }

    /** One read of the `my_wage` RPC; skipped while one for the same business is running
     *  or when signed out.
     *
     *  A read REPLACES the entry — an empty result clears a stale rate rather than leaving
     *  it standing. A failure is logged and keeps what was last known. */
    suspend fun refresh(businessID: String) {
        // The in-flight set keeps two reads for one business from overlapping; a second call while
        // one runs simply returns.
        if (businessID in inFlight || SupabaseService.userID == null) return
        inFlight += businessID
        try {
            val rows: List<GCMyWageRow> = SupabaseService
                .perform("my_wage") {
                    SupabaseService.client.postgrest.rpc(
                        "my_wage",
                        buildJsonObject { put("p_business", businessID) },
                    ).decodeList<GCMyWageRow>()
                }
            // Load before merging so the first refresh adds to the stored map instead of replacing
            // it with a single business.
            load()
            val entries = rows.map { WageEntry(it.effective_from, it.hourly) }.sorted()
            val next = Rate(entries = entries, readAt = System.currentTimeMillis())
            // Compare entries only, not readAt, so a re-read that brings back the same rows raises
            // no change event.
            val changed = _rates.value[businessID]?.entries != next.entries
            _rates.value = _rates.value + (businessID to next)
            save()
            if (changed) BusinessEvents.myPayDidChange.tryEmit(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            BizLog.error("my wage", e)
        } finally { inFlight -= businessID }
    }

    /**
     * Businesses are read one after another, so one slow read holds up the rest.
     */
    suspend fun refreshAll(businessIDs: List<String>) { for (b in businessIDs) refresh(b) }

    fun forget() {
        _rates.value = emptyMap()
        loaded = false
        // Removing the saved key as well keeps a later load from bringing back rates after
        // forget().
        GC.prefs.edit().remove(KEY).apply()
    }

    private fun load() {
        // Only the first call reads storage; forget() resets this so the next access loads again.
        if (loaded) return; loaded = true
        val raw = GC.prefs.getString(KEY, null) ?: return
        _rates.value = try {
            GCJson.json.decodeFromString(MapSerializer(
                String.serializer(), Rate.serializer()), raw)
        } catch (e: Exception) {
            // Stored data that no longer decodes is dropped, and the store starts empty rather
            // than failing.
            emptyMap()
        }
    }
    private fun save() {
        try {
            GC.prefs.edit().putString(KEY, GCJson.json.encodeToString(
                MapSerializer(String.serializer(), Rate.serializer()),
                _rates.value)).apply()
        } catch (e: Exception) {
        }
    }
}
