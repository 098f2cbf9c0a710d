/*
 * Records the local user's clock-in, pause, resume, reset, clock-out, edit and delete events as
 * work sessions for a linked business, keeps them in shared preferences, and sends them to
 * Supabase through RPCs. For business owners it also loads open, monthly and historical sessions
 * into BusinessCache. Every local change to a session goes through save, which stores the session
 * map, adds the record name to the pending set and launches flush; retract instead queues the name
 * in the delete set. flush runs one pass at a time, with deletes sent first and then pending
 * sessions, and a name leaves pending only if its stored session did not change during the upload.
 * Callers set linkedBusiness and membershipFor; while they are null, clockIn records nothing and
 * lockingBusinessName falls back to a generic name.
 */
package com.lanreren.goldclock.business.service

import android.content.SharedPreferences

import androidx.core.content.edit

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.GCJson
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.model.WorkStatus
import com.lanreren.goldclock.business.supabase.GCDate
import com.lanreren.goldclock.business.supabase.GCWorkRow
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.postgrest.postgrest
import com.lanreren.goldclock.pay.ShiftRecord

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc

import java.time.Instant
import java.util.LinkedHashMap
import java.util.UUID

import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object AttendanceService {

    /**
     * Preference keys for the JSON session map, the names awaiting upload, the names awaiting
     * server retraction, the names the server refused, and the record name of the session
     * currently clocked in.
     */
    private const val STORE_KEY = "gc.att.sessions"
    private const val PENDING_KEY = "gc.att.pending"
    private const val DELETE_KEY = "gc.att.delete"
    private const val REFUSED_KEY = "gc.attendanceRefused"
    private const val ACTIVE_KEY = "gc.att.active"

    private val mapSerializer: KSerializer<Map<String, WorkSession>> =
        MapSerializer(String.serializer(), WorkSession.serializer())

    internal val client: SupabaseClient get() = SupabaseService.client

    private val cache get() = BusinessCache

    private val defaults: SharedPreferences get() = GC.prefs

    /**
     * Returns an empty map both when nothing is stored and when the JSON cannot be decoded, so a
     * value that cannot be read counts as no sessions and is replaced by the next setStored.
     */
    private fun getStored(): Map<String, WorkSession> {
        val s = defaults.getString(STORE_KEY, null) ?: return emptyMap()
        return try {
            GCJson.json.decodeFromString(mapSerializer, s)
        } catch (_: Exception) {
            emptyMap()
        }
    }

    private fun setStored(value: Map<String, WorkSession>) {
        // Keeps sessions that started within the last 120 days or are still open. A closed session
        // that started 121 days ago is dropped on the next write. If its name is still pending,
        // flushOnce then finds no session for it and clears it.
        val horizon = Instant.now().minusSeconds(120L * 24 * 3600)
        val pruned = LinkedHashMap<String, WorkSession>()
        for ((k, v) in value) {
            if (v.startTime.isAfter(horizon) || v.isOpen) pruned[k] = v
        }
        defaults.edit { putString(STORE_KEY, GCJson.json.encodeToString(mapSerializer, pruned)) }
    }

    /**
     * Returns a mutable copy of the stored set, so callers must write it back with setNames for a
     * change to last.
     */
    private fun names(key: String): MutableSet<String> =
        defaults.getStringSet(key, emptySet()).orEmpty().toMutableSet()

    private fun setNames(key: String, value: Set<String>) {
        defaults.edit { putStringSet(key, value) }
    }

    /**
     * flushRequested marks that another pass is needed, and isFlushing stops a second flush from
     * looping alongside one that is already running.
     */
    private var flushRequested = false

    private var isFlushing = false

    /**
     * Counts every pending name, including sessions of another user that flushOnce leaves in
     * place.
     */
    val unsentCount: Int get() = names(PENDING_KEY).size

    val refusedCount: Int get() = names(REFUSED_KEY).size

    var linkedBusiness: ((String?, String?) -> Business?)? = null

    var membershipFor: ((String) -> BusinessMembership?)? = null

    /**
     * Writes the refused set only when the add or remove actually changed it.
     */
    private fun markRefused(name: String, refused: Boolean) {
        val cur = names(REFUSED_KEY)
        val changed = if (refused) cur.add(name) else cur.remove(name)
        if (!changed) return
        setNames(REFUSED_KEY, cur)
    }

    /**
     * The session is stored before its name is marked pending, so the flush launched here reads
     * the new data. Saving also clears any earlier refusal, because the changed session will be
     * sent again.
     */
    private fun save(w: WorkSession) {
        setStored(getStored() + (w.recordName to w))
        val pending = names(PENDING_KEY); pending.add(w.recordName)
        setNames(PENDING_KEY, pending)
        markRefused(w.recordName, false)
        GC.scope.launch { flush() }
    }

    private fun current(sessionID: UUID): WorkSession? = getStored()[WorkSession.recordName(sessionID)]

    /**
     * Returns null when the record ID is not a UUID or no session is stored for it. An unknown
     * business name falls back to a generic name in the user's language.
     */
    fun lockingBusinessName(recordID: String): String? {
        val sessionID = uuid(recordID) ?: return null
        val session = current(sessionID) ?: return null
        var name = membershipFor?.invoke(session.businessID)?.business?.name.orEmpty()
        if (name.isEmpty()) name = if (LocalUser.isEnglish) "the business" else "העסק"
        return name
    }

    /**
     * A session is created only for an approved, non-owner member of an active business while a
     * user is signed in. It starts as WORKING with its segment beginning at start, and it is
     * marked active before it is saved.
     */
    fun clockIn(sessionID: UUID, start: Instant, plannedShiftID: String?, profileBusinessID: String?) {
        val business = linkedBusiness?.invoke(plannedShiftID, profileBusinessID) ?: return
        val m = membershipFor?.invoke(business.id) ?: return
        if (m.isOwner || !m.isApproved || !business.isActive) return
        val uid = SupabaseService.userID ?: return
        val who = m.displayName.ifEmpty { LocalUser.displayName }
        val newSession = WorkSession(
            recordName = WorkSession.recordName(sessionID), businessID = business.id, userRecordID = uid,
            displayName = who, startTime = start, endTime = null, workedSeconds = 0,
            status = WorkStatus.WORKING, segmentStart = start, plannedShiftID = plannedShiftID,
            originalStart = start, originalEnd = null, edited = false,
        )
        defaults.edit { putString(ACTIVE_KEY, newSession.recordName) }
        save(newSession)
    }

    /**
     * Pause and resume replace the worked seconds with the caller's running total, truncated
     * toward zero (59.9 becomes 59). Both are ignored once the session is closed.
     */
    fun clockPaused(sessionID: UUID, workedSeconds: Double) {
        val session = current(sessionID) ?: return
        if (!session.isOpen) return
        save(session.copy(workedSeconds = workedSeconds.toInt(), status = WorkStatus.PAUSED, segmentStart = null))
    }

    fun clockResumed(sessionID: UUID, workedSeconds: Double, since: Instant) {
        val session = current(sessionID) ?: return
        if (!session.isOpen) return
        save(session.copy(workedSeconds = workedSeconds.toInt(), status = WorkStatus.WORKING, segmentStart = since))
    }

    /**
     * Restarts the count from start as PAUSED and keeps the first originalStart, so the earliest
     * start survives repeated resets.
     */
    fun clockReset(sessionID: UUID, start: Instant) {
        val session = current(sessionID) ?: return
        if (!session.isOpen) return
        save(session.copy(startTime = start, workedSeconds = 0, status = WorkStatus.PAUSED, segmentStart = null, originalStart = session.originalStart ?: start, edited = true))
    }

    /**
     * The active marker is cleared even when no stored session matches. With a shift record, the
     * record's dates and duration become the final values and the session is DONE; without one,
     * the session becomes REMOVED.
     */
    fun clockOut(sessionID: UUID, record: ShiftRecord?) {
        defaults.edit { remove(ACTIVE_KEY) }
        val session = current(sessionID) ?: return
        val closedSession = if (record != null) session.copy(
            startTime = record.startDate, endTime = record.endDate, workedSeconds = record.duration.toInt(),
            status = WorkStatus.DONE, segmentStart = null, originalEnd = record.endDate,
        ) else session.copy(status = WorkStatus.REMOVED, segmentStart = null)
        save(closedSession)
    }

    /**
     * Applies a later change to a closed session. Nothing is saved when start, end and
     * whole-second duration already match, which avoids a needless upload. An edited REMOVED
     * session becomes DONE again.
     */
    fun recordEdited(record: ShiftRecord) {
        val sessionID = uuid(record.id) ?: return
        val session = current(sessionID) ?: return
        if (session.isOpen) return
        if (session.startTime == record.startDate &&
            session.endTime == record.endDate &&
            session.workedSeconds == record.duration.toInt()) return
        save(
            session.copy(
                startTime = record.startDate, endTime = record.endDate, workedSeconds = record.duration.toInt(),
                status = if (session.status == WorkStatus.REMOVED) WorkStatus.DONE else session.status,
                edited = true,
            ),
        )
    }

    /**
     * Marks the session REMOVED instead of dropping it, so the removal is uploaded like any other
     * change; a repeated delete is ignored.
     */
    fun recordDeleted(record: ShiftRecord) {
        val sessionID = uuid(record.id) ?: return
        val session = current(sessionID) ?: return
        if (session.status == WorkStatus.REMOVED) return
        save(session.copy(status = WorkStatus.REMOVED, segmentStart = null))
    }

    /**
     * Unlike recordDeleted, this drops the session locally and clears it from the pending, refused
     * and active keys. It then queues the name for the server's attendance_retract call.
     */
    fun retract(sessionID: UUID) {
        val name = WorkSession.recordName(sessionID)
        if (getStored()[name] == null) return
        setStored(getStored() - name)

        val pending = names(PENDING_KEY); pending.remove(name)
        setNames(PENDING_KEY, pending)
        markRefused(name, false)
        if (defaults.getString(ACTIVE_KEY, null) == name) defaults.edit { remove(ACTIVE_KEY) }
        val deletes = names(DELETE_KEY); deletes.add(name)
        setNames(DELETE_KEY, deletes)
        GC.scope.launch { flush() }
    }

    /**
     * Returns a business only while the active session is still open; a closed or missing session
     * gives null even if the active key remains.
     */
    fun activeSharedBusinessID(): String? {
        val name = defaults.getString(ACTIVE_KEY, null) ?: return null
        val session = getStored()[name] ?: return null
        return if (session.isOpen) session.businessID else null
    }

    /**
     * A call made during a running flush only sets flushRequested and returns. The running loop
     * then makes another pass, so changes saved mid-upload are not missed. The finally block
     * resets isFlushing even when a pass throws.
     */
    suspend fun flush() {
        flushRequested = true
        if (isFlushing) return
        isFlushing = true
        try {
            while (flushRequested) {
                flushRequested = false
                flushOnce()
            }
        } finally {
            isFlushing = false
        }
    }

    /**
     * Does nothing without a signed-in user. A delete leaves its set only after its RPC succeeds,
     * so a failed delete is retried on the next flush.
     */
    private suspend fun flushOnce() {
        val uid = SupabaseService.userID ?: return

        for (name in names(DELETE_KEY).toList()) {
            try {
                SupabaseService.perform("attendance retract") {
                    client.postgrest.rpc("attendance_retract", buildJsonObject { put("p_record_name", name) })
                }
                // Reads the set again instead of reusing the list, so names that retract queued
                // while the call was in flight are kept.
                val d = names(DELETE_KEY); d.remove(name)
                setNames(DELETE_KEY, d)
            } catch (e: Exception) {
                BizLog.error("attendance retract", e)
            }
        }

        val pending = names(PENDING_KEY)
        if (pending.isEmpty()) return
        val snapshot = getStored()
        val done = mutableSetOf<String>()
        val work = mutableListOf<WorkSession>()
        // Names with no stored session count as finished. Sessions recorded by another user stay
        // pending, untouched.
        for (name in pending) {
            val session = snapshot[name]
            if (session == null) { done.add(name); continue }
            if (session.userRecordID != uid) continue
            work.add(session)
        }

        for (session in work) {
            try {
                upload(session)
                done.add(session.recordName)
                markRefused(session.recordName, false)
            } catch (_: BusinessError.PermissionDenied) {
                BizLog.log("attendance: ${session.recordName} refused")
                done.add(session.recordName)
                markRefused(session.recordName, true)
            } catch (e: BusinessError.InvalidInput) {
                if (e.detail == "impossible_hours") {
                    BizLog.log("attendance: ${session.recordName} refused as impossible hours")
                    markRefused(session.recordName, true)
                } else {
                    BizLog.error("attendance flush", e)
                }
            } catch (e: Exception) {
                BizLog.error("attendance flush", e)
            }
        }

        // A name is cleared only if its stored session still equals the uploaded snapshot. If save
        // replaced it during the upload, it stays pending for the next pass.
        val current = getStored()
        val remaining = names(PENDING_KEY)
        for (name in done) if (current[name] == snapshot[name]) remaining.remove(name)
        setNames(PENDING_KEY, remaining)
    }

    /**
     * A planned shift ID that is not a UUID is dropped before sending. Any error from the second
     * put, the one without the link, goes up to flushOnce.
     */
    private suspend fun upload(session: WorkSession) {
        var row = GCWorkRow.of(session)
        row.planned_shift_id?.let { pid ->
            if (!isUUID(pid)) row = row.copy(planned_shift_id = null)
        }
        try {
            put(row)
        } catch (e: Exception) {
            val businessError = e as? BusinessError
            // A permanent failure with a planned shift attached is retried once without the link.
            if (row.planned_shift_id != null && businessError?.isRetryable == false) {
                put(row.copy(planned_shift_id = null))
            } else {
                throw e
            }
        }
    }

    private fun isUUID(s: String) = uuid(s) != null

    /**
     * Any parse failure gives null.
     */
    private fun uuid(s: String): UUID? = try { UUID.fromString(s) } catch (_: Exception) { null }

    private suspend fun put(row: GCWorkRow) {
        SupabaseService.perform("attendance put") { client.postgrest.rpc("attendance_put", row) }
    }

    /**
     * With no cached snapshot the member list is empty, and TrustPolicy decides with that.
     */
    private fun trusted(sessions: List<WorkSession>, business: Business): List<WorkSession> {
        val members = cache.snapshot(business.id)?.members.orEmpty()
        return sessions.filter { TrustPolicy.isTrusted(it, business, members) }
    }

    /**
     * Non-owners get an empty list without a query. Cached sessions still marked open that are
     * missing from the server's open rows are fetched again by ID.
     */
    suspend fun loadOpen(business: Business): List<WorkSession> {
        val uid = requireUser()
        if (!TrustPolicy.isOwner(uid, business)) return emptyList()

        val rows = SupabaseService.perform("open sessions") {
            loadOpenRows(business)
        }
        var open = trusted(rows.map { it.model }, business)


        val openIDs = open.map { it.id }.toSet()
        val cached = cache.snapshot(business.id)?.sessions.orEmpty()
        val refreshIDs = cached.filter { it.isOpen && !openIDs.contains(it.id) }.map { it.id }
        var closedNames = emptyList<String>()
        if (refreshIDs.isNotEmpty()) {
            val refreshed = SupabaseService.perform("open sessions again") {
                loadOpenRefreshedRows(business, refreshIDs)
            }
            val trustedRefreshed = trusted(refreshed.map { it.model }, business)
            open = open + trustedRefreshed
            // For example, cached open sessions A and B with server open rows for A only: B is
            // fetched again. If B does not come back trusted, it is removed from the cache. If it
            // comes back closed, it is cached but filtered out of the result.
            closedNames = refreshIDs.filter { id -> trustedRefreshed.none { it.id == id } }
        }
        cache.update(business) { snapshot ->
            var s = snapshot
            for (session in open) s = s.upsert(session)
            for (name in closedNames) s = s.removeWorkSession(name)
            s
        }
        return open.filter { it.isOpen }
    }

    /**
     * Runs at most once every seven days per business. The timestamp is written only after the
     * loop finishes without throwing, so an error makes the next call try again.
     */
    suspend fun loadAllHistory(business: Business) {
        val uid = SupabaseService.userID ?: return
        if (!TrustPolicy.isOwner(uid, business)) return
        val key = "gc.att.history.${business.id}"
        val last = defaults.getLong(key, 0L)
        if (last > 0 && System.currentTimeMillis() - last < 7 * 24 * 3600 * 1000L) return
        try {
            val pageSize = 500
            val maxRows = 20_000
            var loaded = 0
            var cursor: Instant? = null
            // Pages backwards through DONE sessions, 500 at a time, ordered by start_time. It
            // stops on an empty page, a short page, a page with no trusted rows, or after more
            // than 20,000 rows.
            while (true) {
                val before = cursor
                val rows = SupabaseService.perform("history page") {
                    client.from("work_sessions").select {
                        filter {
                            eq("business_id", business.id.toString())
                            eq("status", WorkStatus.DONE.raw)
                            if (before != null) lt("start_time", before.toString())
                        }
                        order("start_time", Order.DESCENDING)
                        limit(pageSize.toLong())
                    }.decodeList<GCWorkRow>()
                }
                if (rows.isEmpty()) break
                val trustedPage = trusted(rows.map { it.model }, business)
                cache.update(business) { snapshot ->
                    var s = snapshot
                    for (session in trustedPage) s = s.upsert(session)
                    s
                }
                loaded += rows.size
                if (rows.size < pageSize) break
                val oldest = trustedPage.minOfOrNull { it.startTime } ?: break
                if (loaded > maxRows) {
                    BizLog.log("history stopped at 20,000 rows for ${business.name}")
                    break
                }

                // The next page asks for rows that start before the oldest start plus one second,
                // so rows sharing the oldest timestamp are fetched again instead of skipped.
                cursor = oldest.plusSeconds(1)
            }
            defaults.edit { putLong(key, System.currentTimeMillis()) }
            BizLog.log("history on this phone: $loaded sessions for ${business.name}")
        } catch (e: Exception) {
            BizLog.error("load all history", e)
        }
    }

    @Serializable private class EditParams(
        val p_record_name: String,
        val p_start_time: GCDate,
        val p_end_time: GCDate,
        val p_floor_seconds: Long,
        val p_removed: Boolean,
    )

    /**
     * fixed is the session's non-worked time, and it is zero for an open session. The floor sent
     * is the new span minus that time, never below zero. For example, an old 09:00–17:00 session
     * with 27,000 worked seconds gives fixed 1,800, and a new 08:00–17:00 span of 32,400 gives a
     * floor of 30,600.
     */
    suspend fun managerEdit(w: WorkSession, start: Instant, end: Instant, removed: Boolean, business: Business) {
        val span = end.epochSecond - start.epochSecond

        val fixed = (w.endTime ?: w.startTime).epochSecond - w.startTime.epochSecond - w.workedSeconds
        val floor = maxOf(0L, span - maxOf(0L, fixed))
        /**
         * The RPC takes the record name without its work_ prefix, in lower case. The month of the
         * new start is reloaded afterwards.
         */
        val key = w.recordName.removePrefix("work_").lowercase()
        SupabaseService.perform("manager_edit_work_session") {
            client.postgrest.rpc("manager_edit_work_session", EditParams(key, GCDate(start), GCDate(end), floor, removed))
        }
        loadMonth(business, start)
    }

    @Serializable private class DecideParams(
        val p_record_name: String,
        val p_approve: Boolean,
    )

    /**
     * Uses the same key form as managerEdit, then reloads the session's month.
     */
    suspend fun decideUnplanned(w: WorkSession, approve: Boolean, business: Business) {
        val key = w.recordName.removePrefix("work_").lowercase()
        SupabaseService.perform("decide_unplanned_session") {
            client.postgrest.rpc("decide_unplanned_session", DecideParams(key, approve))
        }
        loadMonth(business, w.startTime)
    }

    /**
     * Fewer than 1000 rows means the month is complete, so cached sessions that start inside it
     * but are missing from the trusted result are removed. This includes sessions that TrustPolicy
     * rejected. A full page of 1000 only upserts, so nothing is dropped on partial data.
     */
    suspend fun loadMonth(business: Business, month: Instant): List<WorkSession> {
        val uid = requireUser()
        if (!TrustPolicy.isOwner(uid, business)) return emptyList()
        val span = business.calendar.monthInterval(month)
        val rows = SupabaseService.perform("month sessions") {
            client.from("work_sessions")
                .select {
                    filter { eq("business_id", business.id.toString()); gte("start_time", span.start.toString()); lt("start_time", span.end.toString()) }
                    order("start_time", Order.DESCENDING); limit(1000)
                }.decodeList<GCWorkRow>()
        }
        val fresh = trusted(rows.map { it.model }, business)
        val freshIDs = fresh.map { it.id }.toSet()

        val complete = rows.size < 1000
        cache.update(business) { snapshot ->
            var s = snapshot
            if (complete) {
                for (cached in s.sessions) {
                    if (!cached.startTime.isBefore(span.start) && cached.startTime.isBefore(span.end) && !freshIDs.contains(cached.id)) {
                        s = s.removeWorkSession(cached.id)
                    }
                }
            }
            for (session in fresh) s = s.upsert(session)
            s
        }
        if (!complete) BizLog.log("month of ${business.name} came back full (${rows.size}) — nothing dropped")
        return fresh
    }

    fun cachedSessions(businessID: String): List<WorkSession> = cache.snapshot(businessID)?.sessions.orEmpty()

    /**
     * Throws NotSignedIn instead of returning null, so loadOpen and loadMonth fail when no user is
     * signed in, while loadAllHistory just returns.
     */
    private fun requireUser(): String = SupabaseService.userID ?: throw BusinessError.NotSignedIn
}
