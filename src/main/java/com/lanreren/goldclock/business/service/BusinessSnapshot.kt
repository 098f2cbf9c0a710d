/*
 * An immutable cache of one business workspace's records, serializable with kotlinx.serialization.
 * Lookups read schedules, shifts, members and join requests by key. Every write (upsert, remove,
 * prune) returns a new copy instead of mutating, so callers must keep the returned snapshot.
 * Shifts and work sessions live in id-keyed maps and ignore writes older than the cached record,
 * while the list-backed records are replaced by id or appended.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.model.WorkSession
import java.time.Instant
import kotlinx.serialization.Serializable

/** The business workspace's cached records. */
@Serializable
data class BusinessSnapshot(
    val business: Business,
    val members: List<BusinessMember> = emptyList(),
    val joins: List<JoinRequest> = emptyList(),
    /** weekKey → Schedule. */
    val schedules: Map<String, Schedule> = emptyMap(),
    /** Shift.id → Shift. */
    val shifts: Map<String, Shift> = emptyMap(),
    val requests: List<ShiftRequest> = emptyList(),
    val availability: List<Availability> = emptyList(),
    val templates: List<ShiftTemplate> = emptyList(),
    val invite: Invite? = null,
    /** Keyed by weekKey. */
    val loadedWeeks: Map<String, Long> = emptyMap(),
    val lastRefreshed: Long? = null,
    val pendingShiftNames: List<String> = emptyList(),
    /** WorkSession.id → session; may be null. */
    val workSessions: Map<String, WorkSession>? = null,
) {
    /** All cached work sessions. */
    val sessions: List<WorkSession>
        get() = (workSessions ?: emptyMap()).values.toList()

    fun schedule(weekKey: String): Schedule? = schedules[weekKey]

    /** Shifts belonging to a week, sorted chronologically. Looks up by the schedule's `shiftIDs`
     *  and also by any shift whose `scheduleID` points at it. */
    fun shifts(weekKey: String): List<Shift> {
        // Without a cached schedule for the week the result is empty, even if some shifts carry
        // that week's schedule as their scheduleID, because the record name comes from the
        // schedule.
        val schedule = schedules[weekKey] ?: return emptyList()
        // A hash set keeps each membership check constant-time, and duplicate ids in shiftIDs
        // collapse, so each shift appears once.
        val idSet = schedule.shiftIDs.toHashSet()
        return shifts.values
            .filter { it.id in idSet || it.scheduleID == schedule.recordName }
            .sortedWith(compareBy({ it.startTime }, { it.id }))
    }

    /** All shifts assigned to a member, chronologically. */
    fun shiftsAssignedTo(userID: String): List<Shift> =
        shifts.values.filter { it.isAssigned(userID) }.sortedBy { it.startTime }

    /**
     * If several members share a userRecordID, the first in list order wins.
     */
    fun member(userID: String): BusinessMember? = members.firstOrNull { it.userRecordID == userID }

    fun join(userID: String): JoinRequest? = joins.firstOrNull { it.userRecordID == userID }

    /**
     * The join request's name is preferred and empty names are skipped. For example, a join name
     * of "" and a member name of "X" gives "X", and neither gives "".
     */
    fun displayName(userID: String): String =
        join(userID)?.displayName?.takeIf { it.isNotEmpty() }
            ?: member(userID)?.displayName?.takeIf { it.isNotEmpty() }
            ?: ""

    // ---- upsert / remove ----

    fun upsert(m: BusinessMember): BusinessSnapshot = copy(members = replaceOrAdd(members, m) { it.id == m.id })
    /**
     * replaceOrAdd keeps an existing record at its list position and appends new ones at the end.
     */
    fun upsert(j: JoinRequest): BusinessSnapshot = copy(joins = replaceOrAdd(joins, j) { it.id == j.id })
    /**
     * Keyed by weekKey with no date check, so a later upsert for the same week always replaces the
     * cached schedule.
     */
    fun upsert(s: Schedule): BusinessSnapshot = copy(schedules = schedules + (s.weekKey to s))
    fun upsert(s: Shift): BusinessSnapshot {
        // Stale-write guard: never let an older record clobber a newer one already cached.
        val current = shifts[s.id]
        // The guard applies only when both dates are present. If either is null the incoming shift
        // wins, and with equal dates isBefore is false, so the incoming shift also replaces.
        if (current != null && s.modificationDate != null && current.modificationDate != null &&
            s.modificationDate!!.isBefore(current.modificationDate)) {
            return this
        }
        return copy(shifts = shifts + (s.id to s))
    }

    fun upsert(r: ShiftRequest): BusinessSnapshot = copy(requests = replaceOrAdd(requests, r) { it.id == r.id })
    fun upsert(a: Availability): BusinessSnapshot = copy(availability = replaceOrAdd(availability, a) { it.id == a.id })
    fun upsert(t: ShiftTemplate): BusinessSnapshot = copy(templates = replaceOrAdd(templates, t) { it.id == t.id })
    fun upsert(w: WorkSession): BusinessSnapshot {
        // Stale-write guard, same as shifts: never let an older record clobber a newer one.
        val current = (workSessions ?: emptyMap())[w.id]
        if (current != null && w.modificationDate != null && current.modificationDate != null &&
            w.modificationDate!!.isBefore(current.modificationDate)) {
            return this
        }
        return copy(workSessions = (workSessions ?: emptyMap()) + (w.id to w))
    }

    /**
     * A null map stays null, and an unknown id leaves the map unchanged.
     */
    fun removeWorkSession(id: String): BusinessSnapshot =
        copy(workSessions = workSessions?.let { it - id })
    fun removeShift(id: String): BusinessSnapshot = copy(shifts = shifts - id)
    fun removeRequest(id: String): BusinessSnapshot = copy(requests = requests.filterNot { it.id == id })
    fun removeTemplate(id: String): BusinessSnapshot = copy(templates = templates.filterNot { it.id == id })

    /** Drop shifts, requests and availability older than [olderThanDays]; shifts still listed by a schedule are kept. */
    fun prune(olderThanDays: Int = 90): BusinessSnapshot {
        // With the default of 90 days the cutoff is 7,776,000 seconds before the current instant.
        val cutoff = Instant.now().minusSeconds(olderThanDays.toLong() * 86_400L)
        // Only ids listed in some schedule's shiftIDs count as live. Shifts linked only through
        // scheduleID are not protected here.
        val live = schedules.values.flatMap { it.shiftIDs }.toSet()
        // A shift ending exactly at the cutoff is dropped unless it is live.
        val kept = shifts.filter { it.value.endTime.isAfter(cutoff) || it.key in live }
        // A request expiring exactly at the cutoff is kept, because isBefore is false for equal
        // instants.
        val openRequests = requests.filterNot { it.expiresAt.isBefore(cutoff) }
        val freshAvail = availability.filterNot { it.updatedAt.isBefore(cutoff) }
        return copy(shifts = kept, requests = openRequests, availability = freshAvail)
    }

    private fun <T> replaceOrAdd(list: List<T>, item: T, predicate: (T) -> Boolean): List<T> {
        val index = list.indexOfFirst(predicate)
        // The list is copied before writing so the snapshot's own list is untouched. Only the
        // first match is replaced, and later duplicates remain.
        return if (index >= 0) list.toMutableList().also { it[index] = item } else list + item
    }
}
