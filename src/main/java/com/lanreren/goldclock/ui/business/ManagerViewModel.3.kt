/*
 * Backs a manager screen for one business. It loads published shifts for a time range, lists who
 * is working now, and gives each user's sessions and worked time for a month. It also refreshes
 * the data and can then auto-fill the schedule. Demo mode answers the shift load from the cache
 * and skips auto-fill. Refresh and auto-fill each set a busy flag before starting and clear it in
 * a finally block, so a call made while one is running returns at once.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.business.service.ScheduleService
import java.time.Instant

class ManagerViewModel(private val businessID: String) : ViewModel() {

    suspend fun loadPublishedShifts(from: Instant, to: Instant): List<Shift>? {
        // Demo mode serves from the cached snapshot, no network.
        if (BusinessDemo.isOn())
            // The range is half-open: a shift starting exactly at from is kept, one starting
            // exactly at to is left out.
            return (cache.snapshot(businessID)?.shifts?.values ?: emptyList())
                .filter { it.isPublished && it.startTime >= from && it.startTime < to }
        // Non-owners get an empty list rather than null, so callers can tell an empty result apart
        // from a failed load.
        if (!s.membership.isOwner) return emptyList()
        val result = try {
            ScheduleService.loadPublishedShifts(business, from, to)
        } catch (e: Exception) {
            BizLog.error("published shifts", e)
            return null
        }
        // The cache reload runs only after a successful fetch; if it throws, the fetched shifts
        // are dropped and null is returned.
        return try {
            reloadFromCache()
            result
        } catch (e: Exception) {
            BizLog.error("published shifts", e)
            null
        }
    }

    fun getWorkingNow(): List<WorkSession> {
        val now = Instant.now()
        val approved = approvedUserIDs
        // A session counts only if it is open, not stale at this moment and owned by an approved
        // user; the oldest start comes first.
        return s.sessions.filter { it.isOpen && !it.isStale(now) && it.userRecordID in approved }
            .sortedBy { it.startTime }
    }

    /**
     * Because this goes through getWorkingNow, a stale session or an unapproved user yields null.
     */
    fun openSession(userID: String): WorkSession? = getWorkingNow().find { it.userRecordID == userID }
    fun sessions(userID: String, inMonthOf: Instant): List<WorkSession> =
        s.sessions.filter { it.userRecordID == userID && cal.isInMonth(it.startTime, inMonthOf) }
            .sortedByDescending { it.startTime }

    /** Worked seconds in the month — stale sessions count their stored seconds instead of running to now. */
    fun workedSeconds(userID: String, inMonthOf: Instant, now: Instant = Instant.now()): Double =
        sessions(userID, inMonthOf).filter { it.counts }
            .sumOf { if (it.isStale(now)) it.workedSeconds else it.worked(now) }

    suspend fun refresh(full: Boolean = false) {
        // This blocks overlapping refreshes, and the finally block clears the flag even when sync
        // throws.
        if (s.isLoading) return
        set { it.copy(isLoading = true) }
        try {
            val error = sync.refresh(s.membership, !full)
            loadWeek()
            // loadWeek runs either way, but auto-fill follows only when the sync reported no
            // error.
            error?.let { failure -> set { it.copy(error = failure) } } ?: run { autoFillIfDue() }
        } finally {
            set { it.copy(isLoading = false) }
        }
    }

    /**
     * Fills the schedule from the standing shifts when the owner has auto-fill
     * turned on, then reloads the week and tells the user how many shifts were added.
     */
    suspend fun autoFillIfDue() {
        // Demo mode never writes.
        if (BusinessDemo.isOn()) return
        // Checking isFilling stops a second fill from starting while one is running.
        if (!s.membership.isOwner || s.isFilling || business.shiftPlan?.isAutoFill != true) return
        set { it.copy(isFilling = true) }
        try {
            val outcome = BusinessSetupService.autoFill(business, isEnglish) ?: return
            // A null outcome or a count of zero or less ends without a message; finally still
            // clears isFilling.
            if (outcome.shifts <= 0) return
            loadWeek()
            val count = outcome.shifts
            // In the non-English branch, a count of exactly 1 picks the singular wording.
            show(
                if (isEnglish) "$count shifts added from the standing shifts. Assign and publish"
                else if (count == 1) "\u05e0\u05d5\u05e1\u05e4\u05d4 \u05de\u05e9\u05de\u05e8\u05ea \u05d0\u05d7\u05ea \u05dc\u05e4\u05d9 \u05d4\u05de\u05e9\u05de\u05e8\u05d5\u05ea \u05d4\u05e7\u05d1\u05d5\u05e2\u05d5\u05ea. \u05de\u05e9\u05d1\u05e6\u05d9\u05dd \u05d5\u05de\u05e4\u05e8\u05e1\u05de\u05d9\u05dd"
                else "\u05e0\u05d5\u05e1\u05e4\u05d5 $count \u05de\u05e9\u05de\u05e8\u05d5\u05ea \u05dc\u05e4\u05d9 \u05d4\u05de\u05e9\u05de\u05e8\u05d5\u05ea \u05d4\u05e7\u05d1\u05d5\u05e2\u05d5\u05ea. \u05de\u05e9\u05d1\u05e6\u05d9\u05dd \u05d5\u05de\u05e4\u05e8\u05e1\u05de\u05d9\u05dd"
            )
        } catch (e: Exception) {
            // Failures are only logged, so the user sees no message.
            BizLog.error("auto-fill", e)
        } finally {
            set { it.copy(isFilling = false) }
        }
    }
}
