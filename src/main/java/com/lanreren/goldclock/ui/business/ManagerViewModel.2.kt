/*
 * Shows one business to its manager, with the cache snapshot as the source of screen state.
 * Service calls fill the cache, then reloadFromCache copies the snapshot in through set. onAppear
 * registers visibility, refreshes and starts attendance polling, and onDisappear must follow to
 * clear the registration and stop the polling.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.service.AttendanceService
import com.lanreren.goldclock.business.service.BusinessRouter

import java.time.Instant

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ManagerViewModel(private val businessID: String) : ViewModel() {

    /**
     * Falls back to the cache snapshot's shifts when shiftsByID lacks the id, and yields null if
     * neither has it.
     */
    fun shift(id: String) = shiftsByID[id] ?: cache.snapshot(businessID)?.shifts?.get(id)
    fun join(userID: String) = s.joins.firstOrNull { it.userRecordID == userID }
    fun availability(userID: String) = s.availability.firstOrNull { it.userRecordID == userID }
    /**
     * Members already assigned to this shift are dropped even when they hold the role.
     */
    fun candidates(role: String, shift: Shift): List<BusinessMember> =
        approvedMembers.filter { it.assignedRoles.contains(role) && !shift.isAssigned(it.userRecordID) }

    fun reloadFromCache() {
        // Membership is applied before the snapshot check, so it updates even when no snapshot
        // exists.
        sync.membership(businessID)?.let { m -> set { copy(membership = m) } }
        val snap = cache.snapshot(businessID) ?: return
        val s = snap
        // Schedule, shifts and availability are narrowed to weekKey, while members, joins and
        // sessions keep every week.
        set { copy(
            membership = this.membership.copy(business = s.business),
            members = s.members, joins = s.joins, requests = s.requests,
            templates = s.templates, invite = s.invite,
            schedule = s.schedule(weekKey), shifts = s.shifts(weekKey), availability = s.availability.filter { it.weekKey == weekKey },
            sessions = s.sessions,
        )
        }
    }

    private var attendanceJob: Job? = null
    /**
     * identityHashCode makes the token unique per instance, so clearVisible removes only this
     * instance's registration.
     */
    private val visibilityToken = "ManagerViewModel-${System.identityHashCode(this)}"
    fun onAppear() {
        BusinessRouter.setVisible(businessID, visibilityToken)
        viewModelScope.launch { refresh(true) }
        startLiveAttendance()
    }
    fun onDisappear() {
        BusinessRouter.clearVisible(visibilityToken)
        attendanceJob?.cancel(); attendanceJob = null
    }
    // Owners only: reloads the open work sessions once a minute while the screen is shown.
    private fun startLiveAttendance() {
        if (!s.membership.isOwner) return
        attendanceJob?.cancel()
        // Loads immediately, then waits 60,000 ms between loads; the loop ends when the job or
        // viewModelScope is cancelled.
        attendanceJob = viewModelScope.launch { while (isActive) { loadOpenSessions(); delay(60_000) } }
    }

    suspend fun loadOpenSessions() {
        if (BusinessDemo.isOn()) return
        if (!s.membership.isOwner) return
        // The cache is reread only after a successful load, and errors are logged without stopping
        // the polling loop.
        try { AttendanceService.loadOpen(business); reloadFromCache() }
        catch (e: Exception) { BizLog.error("attendance open", e) }
    }

    /**
     * Newest first; sessions still open are left out.
     */
    fun getUnplannedAwaiting(): List<WorkSession> =
        s.sessions.filter { it.awaitsApproval && !it.isOpen }.sortedByDescending { it.startedAt }

    suspend fun decideUnplanned(w: WorkSession, approve: Boolean) =
        run(if (approve) { if (isEnglish) "Shift approved" else "המשמרת אושרה" }
            else { if (isEnglish) "Shift not approved" else "המשמרת נדחתה" }) { decideUnplannedBlock(w, approve) }

    suspend fun editSession(w: WorkSession, start: Instant, end: Instant?, removed: Boolean) =
        run(if (isEnglish) "Hours updated" else "השעות עודכנו") { editSessionBlock(w, start, end, removed) }

    // Loads one calendar month of attendance entries (owner only); each month loads once at a time.
    suspend fun loadMonth(month: Instant): Boolean {
        if (BusinessDemo.isOn()) return true
        val monthStart = cal.monthInterval(month).start
        // Two dates in the same month share one monthStart, so a second call during loading
        // returns true at once; true does not mean data was loaded.
        if (!s.membership.isOwner || monthStart in s.loadingMonths) return true
        set { copy(loadingMonths = loadingMonths + monthStart) }
        return try {
            AttendanceService.loadMonth(business, month); reloadFromCache(); true
        } catch (e: Exception) { BizLog.error("attendance month", e); false }
        finally { set { copy(loadingMonths = loadingMonths - monthStart) } }
    }

}
