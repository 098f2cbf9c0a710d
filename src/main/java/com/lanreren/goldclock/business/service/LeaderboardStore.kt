package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.BusinessEvents
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.model.LeaderboardRow
import com.lanreren.goldclock.business.model.MemberPrefs
import com.lanreren.goldclock.business.model.RecordNames
import com.lanreren.goldclock.business.supabase.SupabaseService
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Per-business leaderboard state + the enable/hide writes.
 *  • Stale-while-revalidate off disk: [prepare] renders the current standings
 *    and last month's winners instantly, persisted atomically.
 *  • [refresh] throttles to 60 s; concurrent loads for the same chat coalesce
 *    (one load at a time, an extra "again" pass if one was requested).
 *  • Opt-in changes are optimistic (flip + reload), rolling back on failure.
 *  • Business-scoped caches; two generation guards: events wipe ([generation]
 *    bumps on [BusinessEvents.userDidChange] → in-flight loads ignored) and a
 *    per-chat revision so loads that overlap an opt-in/out write are discarded
 *    instead of overwriting the flip with a server snapshot taken just before.
 */
object LeaderboardStore {
    private var following = false

    private val _states = MutableStateFlow<Map<String, LeaderboardState>>(emptyMap())
    val states: StateFlow<Map<String, LeaderboardState>> = _states.asStateFlow()

    /** False once the server reports the leaderboard as unavailable. */
    private val _serverHasLeaderboard = MutableStateFlow(true)
    val serverHasLeaderboard: StateFlow<Boolean> = _serverHasLeaderboard.asStateFlow()

    /** Keyed actions so opt-in/out and loads can be told apart. */
    private val _busy = MutableStateFlow<Set<String>>(emptySet())
    val busy: StateFlow<Set<String>> = _busy.asStateFlow()

    private val loadedFromDisk = mutableSetOf<String>()
    private var generation = 0
    private val revisions = mutableMapOf<String, Int>()
    private val again = mutableSetOf<String>() // coalesced in-flight request per chat
    /**
     * A single thread serialises all disk writes across businesses.
     */
    private val io = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    /** Wipes the caches whenever the user changes; only the first call subscribes. */
    fun start() {
        // Guards against subscribing twice to user changes.
        if (following) return
        following = true
        GC.scope.launch {
            BusinessEvents.userDidChange.collect {
                _states.value = emptyMap()
                loadedFromDisk.clear()
                again.clear()
                generation += 1
            }
        }
    }

    /** Seed a fixture synchronously so the very first frame shows content. */
    fun seedDemo(business: String, state: LeaderboardState) {
        loadedFromDisk += business
        set(business, state)
    }

    fun state(business: String): LeaderboardState =
        _states.value[business] ?: LeaderboardState()

    /** Disk-first: the current month + last month's winners on the first frame. */
    fun prepare(business: String) {
        // The add runs first, so disk is read at most once per business per user scope; the set is
        // cleared when the user changes.
        if (!loadedFromDisk.add(business)) return
        // Live or seeded state always wins over the disk copy.
        if (_states.value[business] != null) return
        val file = file(business)
        if (!file.exists()) return
        try {
            val state = GCJson.json.decodeFromString(LeaderboardState.serializer(), file.readText())
            set(business, state)
        } catch (_: Exception) {}
    }

    /**
     * Loads the member's prefs and, when the leaderboard is enabled, the current
     * standings and last month's winners. Throttled per chat unless forced; a
     * forced request during a running load queues another pass (at most four
     * passes in total).
     */
    suspend fun refresh(business: Business, force: Boolean = false): BusinessError? {
        prepare(business.id)
        if (isDemo()) return null
        val id = business.id
        val last = _states.value[id]?.loadedAt
        // Throttle: an unforced refresh within 60 s of the last successful load, e.g. 59 999 ms
        // later, returns without a network call.
        if (!force && last != null && System.currentTimeMillis() - last < 60_000) return null
        val key = "load|$id"
        if (key in _busy.value) {
            // Only a forced call queues another pass; an unforced call that finds a load running
            // simply returns, since that load will publish fresh data.
            if (force) again.add(id)
            return null
        }
        setBusy(key, true)
        var runs = 0
        return try {
            var error: BusinessError?
            do {
                // Cleared before each pass so a request arriving during this pass schedules
                // exactly one more; the runs < 4 cap stops a steady stream of writes from looping
                // forever.
                again.remove(id)
                runs++
                error = load(business)
            } while (id in again && runs < 4)
            error
        } finally {
            setBusy(key, false)
        }
    }

    private suspend fun load(business: Business): BusinessError? {
        val id = business.id
        val g = generation
        val rev = revisions[id] ?: 0
        return try {
            val prefs = LeaderboardService.prefs(id)
            // A successful prefs call proves the server has the leaderboard, undoing an earlier
            // Unavailable result.
            _serverHasLeaderboard.value = true // prefs resolving IS the probe
            val month = months(business)
            var current: List<LeaderboardRow> = emptyList()
            var winners: List<LeaderboardRow> = emptyList()
            if (prefs.leaderboardEnabled) {
                // Concurrent; last month's rows fall back to empty on failure.
                coroutineScope {
                    val a = async { LeaderboardService.rows(id, null) }
                    val b = async {
                        try {
                            LeaderboardService.rows(id, month.second)
                        } catch (_: Exception) {
                            emptyList()
                        }
                    }
                    current = a.await()
                    // Only first-place rows with a place are kept as last month's winners.
                    winners = b.await().filter { it.rank == 1 && it.place != null }
                }
            }
            // A user change bumped the generation while this load was in flight; its result
            // belongs to the previous scope and must not repopulate the wiped map.
            if (g != generation) return null // events wiped mid-flight: ignore the old scope's result
            // The revision is bumped before the optimistic flip, after the server write and on
            // rollback, so any load that started before or during a write sees a changed revision
            // here and is discarded rather than overwriting the flip with an older snapshot.
            if ((revisions[id] ?: 0) != rev) {
                again.add(id) // an opt-in/out write landed mid-flight; re-fetch
                return null
            }
            // Copy positionally replaces prefs, rows, winners, both month starts and loadedAt,
            // keeping any other fields of the existing state.
            val existing = _states.value[id] ?: LeaderboardState()
            set(id, existing.copy(prefs, current, winners, month.first, month.second, System.currentTimeMillis()))
            persist(id)
            null
        } catch (e: Exception) {
            // Stale errors are swallowed for the same reason, so a wiped scope neither reports nor
            // marks the server unavailable.
            if (g != generation) return null
            val mapped = SupabaseService.map(e)
            if (mapped is BusinessError.Unavailable) _serverHasLeaderboard.value = false
            if ((revisions[id] ?: 0) != rev) {
                again.add(id)
                return null
            }
            // The server reporting the leaderboard off is treated as a valid state, not an error:
            // prefs are flipped off and both row lists emptied and persisted, and no error is
            // returned.
            if (mapped is BusinessError.Chat && mapped.code == "leaderboard_off") {
                _states.value[id]?.let {
                    set(id, it.copy(it.prefs.copy(leaderboardEnabled = false), emptyList(), emptyList()))
                    persist(id)
                }
                return null
            }
            mapped
        }
    }

    /**
     * Opt in/out. The flip is optimistic (applied before the write); success
     * reloads; failure rolls back and surfaces the mapped error. Disk errors
     * never roll back a successful write.
     */
    suspend fun setEnabled(on: Boolean, business: Business): BusinessError? {
        val id = business.id
        val key = "enable|$id"
        setBusy(key, true)
        return try {
            // Defaults to disabled when nothing is cached, so a rollback on a never-loaded
            // business leaves it off.
            val previous = _states.value[id]?.prefs?.leaderboardEnabled ?: false
            revisions[id] = (revisions[id] ?: 0) + 1
            state(id).let { set(id, it.copy(prefs = it.prefs.copy(leaderboardEnabled = on))) }
            try {
                if (!isDemo()) {
                    LeaderboardService.setEnabled(id, on)
                    // Second bump after the write succeeds: a load that began between the flip and
                    // this point fetched pre-write prefs and must be dropped, and the forced
                    // refresh below then reads post-write state.
                    revisions[id] = (revisions[id] ?: 0) + 1
                    refresh(business, force = true)
                }
                null
            } catch (e: Exception) {
                // Bumping on failure too makes any load that overlapped the failed write re-fetch
                // instead of publishing a state that still carries the rolled-back value.
                revisions[id] = (revisions[id] ?: 0) + 1
                _states.value[id]?.let {
                    set(id, it.copy(prefs = it.prefs.copy(leaderboardEnabled = previous)))
                }
                SupabaseService.map(e)
            }
        } finally {
            setBusy(key, false)
        }
    }

    suspend fun setHidden(hidden: Boolean, business: Business): BusinessError? {
        val id = business.id
        val key = "hide|$id"
        setBusy(key, true)
        return try {
            val previous = _states.value[id]?.prefs?.leaderboardHidden ?: false
            revisions[id] = (revisions[id] ?: 0) + 1
            state(id).let { set(id, it.copy(prefs = it.prefs.copy(leaderboardHidden = hidden))) }
            try {
                if (!isDemo()) {
                    LeaderboardService.setHidden(id, hidden)
                    revisions[id] = (revisions[id] ?: 0) + 1
                    refresh(business, force = true)
                }
                null
            } catch (e: Exception) {
                revisions[id] = (revisions[id] ?: 0) + 1
                _states.value[id]?.let {
                    set(id, it.copy(prefs = it.prefs.copy(leaderboardHidden = previous)))
                }
                SupabaseService.map(e)
            }
        } finally {
            setBusy(key, false)
        }
    }

    /** First days of this month and last month in the business calendar, as ISO dates. */
    fun months(business: Business, now: Instant = Instant.now()): Pair<String, String> {
        val zone = business.calendar.zone
        // Month start is taken in the business's zone, so near midnight on the first it can differ
        // from the device's month; e.g. March 15 gives ("2024-03-01"-style) this month and the
        // previous month's first day via minusMonths(1).
        val start = now.atZone(zone).toLocalDate().withDayOfMonth(1)
        // Locale.US keeps the digits ASCII so the strings stay valid ISO dates for the server and
        // LocalDate.parse.
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US)
        return start.format(fmt) to start.minusMonths(1).format(fmt)
    }

    /** "January" from a month-start ISO date, in English or Hebrew. */
    fun monthName(day: String, isEnglish: Boolean): String {
        val date = try {
            LocalDate.parse(day)
        } catch (_: Exception) {
            // An unparsable day yields an empty name instead of throwing.
            return ""
        }
        val locale = if (isEnglish) Locale.US else Locale("he", "IL")
        // "LLLL" is the standalone full month form, which differs from "MMMM" in some locales.
        return date.format(DateTimeFormatter.ofPattern("LLLL", locale))
    }

    private fun set(business: String, state: LeaderboardState) {
        // The map is replaced, never mutated, so StateFlow observers see a new value on every
        // change.
        _states.value = _states.value.toMutableMap().also { it[business] = state }
    }

    private fun setBusy(key: String, on: Boolean) {
        val set = _busy.value.toMutableSet()
        if (on) set += key else set.remove(key)
        _busy.value = set
    }

    private fun isDemo(): Boolean = BusinessDemo.isOn()

    private fun file(business: String): File =
        File(BusinessCache.socialDirectory, "leaderboard-${RecordNames.uuidPart(business)}.json")

    private fun persist(business: String) {
        // Encoding happens on the caller's thread from the current snapshot; only file I/O goes to
        // the single-thread executor, which keeps writes to a file in order.
        val state = _states.value[business] ?: return
        val text = try {
            GCJson.json.encodeToString(LeaderboardState.serializer(), state)
        } catch (_: Exception) {
            return
        }
        val file = file(business)
        io.launch {
            try {
                file.parentFile?.mkdirs()
                // Writing to a temp file and renaming means a crash mid-write leaves the previous
                // JSON intact rather than a truncated file.
                val tmp = File(file.path + ".tmp")
                tmp.writeText(text)
                // java.io.File.renameTo replaces an existing target on POSIX.
                tmp.renameTo(file)
            } catch (_: Exception) {}
        }
    }
}
