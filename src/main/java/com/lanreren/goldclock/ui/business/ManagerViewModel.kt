/*
 * Backs the manager screens for one business by holding a ManagerState in a MutableStateFlow and
 * exposing views computed fresh on every read. The state is filled from the cache at start and
 * again whenever BusinessEvents reports a change for this business ID. Members, requests and
 * planner shifts come from the state for the week being viewed. The today and current-week
 * properties read the cache snapshot directly, so they ignore the selected week. All state changes
 * go through set.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.BusinessEvents
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.MemberStatus
import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.AttendanceService
import com.lanreren.goldclock.business.service.AvailabilityService
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.InviteLinkService
import com.lanreren.goldclock.business.service.RequestService
import com.lanreren.goldclock.business.service.ScheduleService
import com.lanreren.goldclock.business.supabase.SupabaseService
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ManagerViewModel(val businessID: String) : ViewModel() {

    private var attendanceJob: Job? = null
    private var toastJob: Job? = null
    private var weekJob: Job? = null

    private val visibilityToken: String = UUID.randomUUID().toString()

    val state = MutableStateFlow(
        kotlin.run {
            // The membership is taken from the coordinator first, then from the current user's
            // cached memberships with a matching business ID. If neither has one, a placeholder
            // membership is built so the state always has a business and calendar to work with.
            val membership = BusinessSyncCoordinator.membership(businessID)
                ?: BusinessService.cachedMemberships(BusinessSyncCoordinator.me)
                    .firstOrNull { it.business.id == businessID }
                ?: BusinessMembership(Business.new("", "", "", emptyList(), ""), null, null, true)
            // The business calendar picks the start of the week containing now, so the planner
            // opens on the current week.
            val weekStart = membership.business.calendar.weekStart(Instant.now())
            ManagerState(membership = membership, weekStart = weekStart)
        },
    )

    init {
        // The cache is loaded once right away so the state is filled before any event arrives.
        // After that, the collector reloads only for events whose ID matches, and changes to other
        // businesses are ignored.
        reloadFromCache()
        viewModelScope.launch {
            // Reload whenever this business's data changes.
            BusinessEvents.dataDidChange.collect { changedID ->
                if (changedID == businessID) reloadFromCache()
            }
        }
    }

    private val sync: BusinessSyncCoordinator get() = BusinessSyncCoordinator
    internal val cache: BusinessCache get() = BusinessCache

    /**
     * MutableStateFlow.update may run the function more than once when writes race, so change
     * should only derive a new state from its argument.
     */
    internal fun set(change: ManagerState.(ManagerState) -> ManagerState) {
        state.update { it.change(it) }
    }

    // MARK: derived

    val s: ManagerState get() = state.value
    val business: Business get() = s.membership.business
    val cal: BusinessCalendar get() = business.calendar
    val me: String get() = sync.me ?: ""
    val isEnglish: Boolean get() = LocalUser.isEnglish
    val weekKey: String get() = cal.dayKey(s.weekStart)
    val isPublished: Boolean get() = s.schedule?.isPublished ?: false

    /**
     * Each member's sort key comes from name(), which looks at the members list and the cache
     * snapshot.
     */
    val approvedMembers: List<BusinessMember>
        get() = TrustPolicy.approvedMembers(s.members, business)
            .sortedBy { name(it.userRecordID) }

    val approvedUserIDs: Set<String> get() = TrustPolicy.approvedUserIDs(s.members, business)
    val pendingJoins: List<JoinRequest> get() = BusinessService.pendingJoins(s.members, s.joins)

    // Pending requests, newest first.
    val pendingRequests: List<ShiftRequest>
        get() = s.requests.filter { it.isPending }.sortedByDescending { it.createdAt }

    /**
     * Filtering keeps the newest-first order of pendingRequests.
     */
    val readyRequests: List<ShiftRequest> get() = pendingRequests.filter { it.isReadyForApproval }

    // Resolved history: newest decision first.
    val resolvedRequests: List<ShiftRequest>
        get() = s.requests.filter { !it.isPending }.sortedByDescending { it.resolvedAt }

    /** Items awaiting the manager: pending joins, ready requests and unplanned work. */
    val badgeCount: Int get() = pendingJoins.size + readyRequests.size + unplannedAwaiting.size

    // MARK: planner

    val visibleShifts: List<Shift> get() = s.selectedDayKey?.let { day -> s.shifts.filter { it.dayKey == day } } ?: s.shifts
    val shiftsByDay: Map<String, List<Shift>> get() = s.shifts.groupBy { it.dayKey }
    val shiftCounts: Map<String, Int> get() = shiftsByDay.mapValues { it.value.size }
    val draftCount: Int get() = s.shifts.count { it.status == ShiftStatus.DRAFT }
    val shiftsByID: Map<String, Shift> get() = s.shifts.associateBy { it.id }

    /**
     * Required and filled are totals over the given shifts, and understaffed lists every shift
     * that is not full. Unscheduled lists the people who are assigned to none of these shifts. For
     * example, shifts needing 3 and 2 with 2 and 2 filled give 5 required, 4 filled, and only the
     * first shift understaffed.
     */
    private fun coverage(shifts: List<Shift>, people: List<BusinessMember>): Coverage {
        val required = shifts.sumOf { it.totalRequired }
        val filled = shifts.sumOf { it.totalFilledSlots }
        val understaffed = shifts.filter { !it.isFull }
        val scheduled = shifts.flatMap { it.assignedUserIDs }.toSet()
        val unscheduled = people.filterNot { it.userRecordID in scheduled }
        return Coverage(required, filled, understaffed, unscheduled)
    }

    /** Coverage for the week on screen, excluding cancelled shifts and managers. */
    val coverage: Coverage get() = coverage(
        s.shifts.filter { it.status != ShiftStatus.CANCELLED },
        approvedMembers.filterNot { it.isManager },
    )

    // MARK: today (from the cache, independent of the selected week)

    val todayKey: String get() = cal.dayKey(Instant.now())
    val currentWeekKey: String get() = cal.weekKey(Instant.now())

    /** Shifts of the real current week, from the cache. */
    val currentWeekShifts: List<Shift>
        get() = cache.snapshot(businessID)?.shifts(currentWeekKey) ?: emptyList()

    val isCurrentWeekPublished: Boolean
        get() = cache.snapshot(businessID)?.schedule(currentWeekKey)?.isPublished ?: false
    /**
     * This is true as soon as loadedWeeks holds any entry for the key, whatever that entry is.
     */
    val isCurrentWeekLoaded: Boolean
        get() = cache.snapshot(businessID)?.loadedWeeks?.get(currentWeekKey) != null

    val currentWeekDrafts: Int get() = currentWeekShifts.count { it.status == ShiftStatus.DRAFT }

    /** Published shifts for today or in progress now, from the cache. */
    val todayShifts: List<Shift>
        get() {
            val now = Instant.now()
            return (cache.snapshot(businessID)?.shifts?.values ?: emptyList())
                .filter {
                    // A shift counts when it is published and is either dated today or running
                    // now, meaning it started at or before now and ends after now. So a shift that
                    // began yesterday and is still running is included. Sorting by start time and
                    // then ID keeps the order stable when start times tie.
                    it.status == ShiftStatus.PUBLISHED &&
                        (it.dayKey == todayKey || (!it.startTime.isAfter(now) && it.endTime.isAfter(now)))
                }
                .sortedWith(compareBy({ it.startTime }, { it.id }))
        }

    /** Moves the planner to the current week and selects the given day. */
    fun focusPlanner(dayKey: String?) {
        // The week is changed and weekDidChange called only when the planner is on another week,
        // so staying on the current week triggers neither. The day selection is set in every case,
        // and a null day clears it so visibleShifts shows the whole week.
        val current = cal.weekStart(Instant.now())
        if (s.weekStart != current) {
            set { it.copy(weekStart = current) }
            weekDidChange()
        }
        set { it.copy(selectedDayKey = dayKey) }
    }

    /** Understaffed shifts and unscheduled staff for the real current week's published shifts. */
    val currentWeekCoverage: Coverage
        get() = coverage(
            currentWeekShifts.filter { it.status == ShiftStatus.PUBLISHED },
            staff,
        )

    /**
     * Staff leaves out the owner as well as managers, while the coverage property leaves out only
     * managers.
     */
    val staff: List<BusinessMember>
        get() = approvedMembers.filterNot { it.isManager || it.userRecordID == business.ownerUserRecordName }

    /** This-week assignment count + planned hours for a staff member. */
    fun weekStats(userID: String): MemberWeek {
        // Only published shifts of the real current week where the user is assigned count here.
        // The hours are the sum of plannedHours over those shifts.
        val mine = currentWeekShifts.filter {
            it.status == ShiftStatus.PUBLISHED && it.isAssigned(userID)
        }
        return MemberWeek(mine.size, mine.sumOf { it.plannedHours })
    }

    // MARK: people

    fun name(userID: String): String {
        // For the current user, a non-empty display name from the members list wins. Otherwise the
        // cache's name is used, and when that is empty a fixed unknown label in the user's
        // language is returned.
        if (userID == me) s.members.firstOrNull { it.userRecordID == me }?.displayName?.let { if (it.isNotEmpty()) return it }
        val name = cache.snapshot(businessID)?.displayName(userID).orEmpty()
        return name.ifEmpty { if (isEnglish) "Unknown" else "לא ידוע" }
    }

    /**
     * This returns the first member with that ID, or null when there is none.
     */
    fun member(userID: String): BusinessMember? = s.members.firstOrNull { it.userRecordID == userID }

    // MARK: part 2
    /*
     * Shows one business to its manager, with the cache snapshot as the source of screen state.
     * Service calls fill the cache, then reloadFromCache copies the snapshot in through set. onAppear
     * registers visibility, refreshes and starts attendance polling, and onDisappear must follow to
     * clear the registration and stop the polling.
     */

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
    val unplannedAwaiting: List<WorkSession> get() =
        s.sessions.filter { it.awaitsApproval && !it.isOpen }.sortedByDescending { it.startTime }

    suspend fun decideUnplanned(w: WorkSession, approve: Boolean) =
        run(if (approve) { if (isEnglish) "Shift approved" else "המשמרת אושרה" }
            else { if (isEnglish) "Shift not approved" else "המשמרת נדחתה" }) {
            // Applies the approve or reject decision, then reloads the whole model from cache.
            AttendanceService.decideUnplanned(w, approve, business)
            reloadFromCache()
        }

    suspend fun editSession(w: WorkSession, start: Instant, end: Instant, removed: Boolean) =
        run(if (isEnglish) "Hours updated" else "השעות עודכנו") {
            // removed marks the session for removal; the whole model reloads from cache after.
            AttendanceService.managerEdit(w, start, end, removed, business)
            reloadFromCache()
        }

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

    // MARK: part 3
    /*
     * Backs a manager screen for one business. It loads published shifts for a time range, lists who
     * is working now, and gives each user's sessions and worked time for a month. It also refreshes
     * the data and can then auto-fill the schedule. Demo mode answers the shift load from the cache
     * and skips auto-fill. Refresh and auto-fill each set a busy flag before starting and clear it in
     * a finally block, so a call made while one is running returns at once.
     */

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

    val workingNow: List<WorkSession> get() {
        val now = Instant.now()
        val approved = approvedUserIDs
        // A session counts only if it is open, not stale at this moment and owned by an approved
        // user; the oldest start comes first.
        return s.sessions.filter { it.isOpen && !it.isStale(now) && it.userRecordID in approved }
            .sortedBy { it.startTime }
    }

    /**
     * Because this goes through workingNow, a stale session or an unapproved user yields null.
     */
    fun openSession(userID: String): WorkSession? = workingNow.find { it.userRecordID == userID }
    fun sessions(userID: String, inMonthOf: Instant): List<WorkSession> =
        s.sessions.filter { it.userRecordID == userID && cal.isInMonth(it.startTime, inMonthOf) }
            .sortedByDescending { it.startTime }

    /** Worked seconds in the month — stale sessions count their stored seconds instead of running to now. */
    fun workedSeconds(userID: String, inMonthOf: Instant, now: Instant = Instant.now()): Double =
        sessions(userID, inMonthOf).filter { it.counts }
            .sumOf { if (it.isStale(now)) it.workedSeconds.toDouble() else it.worked(now) }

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
            error?.let { failure -> set { it.copy(error = failure) } } ?: kotlin.run { autoFillIfDue() }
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

    // MARK: part 4
    /*
     * Keeps a manager's week view in one state flow, in step with a per-week schedule cache and with
     * remote loads. Changing week clears the day selection, repaints from the cache and starts a new
     * load job in place of the old one. Loads drop their results if the week moved while they ran.
     * Mutations go through run, which raises the saving flag, reloads the cache afterwards and records
     * a mapped error on failure.
     */

    /**
     * The week start is captured in ws and checked after each remote call, so a slow response for
     * an earlier week never repaints the screen or clears its error. Demo mode only repaints from
     * the cache.
     */
    suspend fun loadWeek() {
        if (BusinessDemo.isOn()) { reloadFromCache(); return }
        val ws = s.weekStart
        try {
            ScheduleService.loadWeek(business, ws)
            if (s.weekStart != ws) return
            reloadFromCache()
            AvailabilityService.teamAvailability(business, ws)
            if (s.weekStart != ws) return
            reloadFromCache()
            set { copy(loadError = null) }
        } catch (e: Exception) {
            // A failure is recorded only if the same week is still shown.
            if (s.weekStart == ws) set { copy(loadError = SupabaseService.map(e)) }
        }
    }

    fun moveWeek(n: Int) { set { copy(weekStart = cal.weekStart(n, weekStart)) }; weekDidChange() }
    /**
     * Returning early for the same week keeps the day selection and skips a needless reload.
     */
    fun goToWeek(ws: Instant) { if (ws == s.weekStart) return; set { copy(weekStart = ws) }; weekDidChange() }
    fun selectDay(key: String?) { set { copy(selectedDayKey = key) } }

    // Clears the day selection, repaints from cache and restarts the week load.
    fun weekDidChange() {
        set { copy(selectedDayKey = null) }
        reloadFromCache()
        // Cancelling first leaves at most one load job running.
        weekJob?.cancel()
        weekJob = viewModelScope.launch { loadWeek() }
    }

    /**
     * Runs a mutation under the `saving` flag; on failure the error is recorded and the local
     * cache is reloaded. Returns true on success.
     */
    private suspend fun run(successToast: String? = null, op: suspend () -> Unit): Boolean {
        // The finally block clears saving on both success and failure.
        set { copy(isBusy = true) }
        return try {
            op()
            reloadFromCache()
            successToast?.let { show(it) }
            true
        } catch (e: Exception) {
            BizLog.error("action", e)
            set { copy(error = SupabaseService.map(e)) }
            reloadFromCache()   // restores cache state after a failed action
            false
        } finally {
            set { copy(isBusy = false) }
        }
    }

    fun show(text: String) {
        toastJob?.cancel()
        set { copy(toast = text) }
        // The earlier timer is cancelled so it can't clear a newer toast before its 2200 ms have
        // passed.
        toastJob = viewModelScope.launch { delay(2200); set { copy(toast = null) } }
    }
    fun clearError() { set { copy(error = null) } }
    fun clearLoadError() { set { copy(loadError = null) } }
    fun setError(e: BusinessError) { set { copy(error = e) } }

    // ── Schedule lifecycle ───────────────────────────────────────
    private suspend fun ensureSchedule(): Schedule {
        val sch = ScheduleService.ensureSchedule(business, s.weekStart)
        // The schedule is returned to the caller even when it is not stored.
        if (sch.weekKey == weekKey) set { copy(schedule = sch) }   // stale-week guard
        return sch
    }
    internal fun cachedShifts(): List<Shift> = ScheduleService.cachedWeek(business, s.weekStart).second

    // ── Shift CRUD ────────────────────────────────────────────────
    suspend fun createShift(start: Instant, end: Instant, breakMinutes: Int, note: String?, label: String?,
                            requirements: List<RoleRequirement>?): Boolean = run(if (isEnglish) "Shift added" else "המשמרת נוספה") {
        // A schedule must exist before a shift can be attached to it.
        val sch = ensureSchedule()
        ScheduleService.createShift(business, sch, start, end, breakMinutes, note.orEmpty(), label.orEmpty(), requirements.orEmpty())
        set { copy(shifts = cachedShifts()) }
    }

    // MARK: part 5
    /*
     * Applies a manager's schedule edits to the viewed week. Each mutation calls ScheduleService
     * inside run, then rewrites the state through set so the shift list reflects the change. run takes
     * a success toast in English or Hebrew and returns a Boolean. publish and copyLastWeek pass a null
     * toast and pick their own message from the result. Partial failures go into the state's error
     * field as BusinessError.InvalidInput rather than into a toast.
     */
    /**
     * View model behind the manager screens: holds the [ManagerState] of the viewed week and runs the
     * schedule mutations against it.
     */

    /** Updates a shift's times, break, note, label and role requirements. */
    suspend fun updateShift(
        shift: Shift,
        start: Instant,
        end: Instant,
        breakMinutes: Int,
        note: String,
        label: String,
        requirements: List<RoleRequirement>,
    ) = run(successToast = if (isEnglish) "Shift updated" else "המשמרת עודכנה") {
        ScheduleService.updateShift(shift, business, start, end, breakMinutes, note, label, requirements)
        // The shift list is re-read only after the service call returns, so a throwing update
        // leaves the state untouched.
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun cancelShift(shift: Shift) = run(successToast = if (isEnglish) "Shift cancelled" else "המשמרת בוטלה") {
        ScheduleService.cancelShift(shift, business)
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun deleteDraft(shift: Shift) = run(successToast = if (isEnglish) "Draft deleted" else "הטיוטה נמחקה") {
        // Unlike update and cancel, deleting a draft first obtains the week's schedule through
        // ensureSchedule.
        val schedule = ensureSchedule()
        ScheduleService.deleteDraftShift(shift, business, schedule)
        set { copy(shifts = cachedShifts()) }
    }

    /**
     * Publishes the week. Returns how many shifts could not be published, or `null` when the call
     * failed.
     */
    suspend fun publish(): Int? {
        // This is captured outside the block because run only yields a Boolean. It stays null
        // unless the block reaches its last line.
        var failed: Int? = null
        val ok = run(successToast = null) {
            val schedule = ensureSchedule()
            val (published, skipped) = ScheduleService.publishWeek(business, schedule)
            set { copy(schedule = published, shifts = cachedShifts()) }
            failed = skipped
        }
        if (!ok) return null
        // If publishWeek skipped 2 shifts, the state error reads "2 shift(s) were not published…".
        // If it skipped 0, only the toast is shown.
        val skipped = failed ?: 0
        if (skipped > 0) {
            set {
                copy(
                    error = BusinessError.InvalidInput(
                        if (isEnglish) "$skipped shift(s) were not published. Tap Publish again to retry."
                        else if (skipped == 1) "משמרת אחת לא פורסמה. לחץ שוב על \"פרסם\" כדי לנסות שוב."
                        else "$skipped משמרות לא פורסמו. לחץ שוב על \"פרסם\" כדי לנסות שוב."
                    )
                )
            }
        } else {
            show(if (isEnglish) "Schedule published" else "הלוח פורסם ✨")
        }
        // This is 0 when every shift was published. Null is returned only when ok is false.
        return failed
    }

    /** Copies last week's shifts into the viewed week. Returns true on success. */
    suspend fun copyLastWeek(): Boolean {
        var copied = 0
        var skipped = 0
        val ok = run(successToast = null) {
            val lastWeek = cal.weekStart(-1, s.weekStart)
            val (lastSchedule, _) = ScheduleService.loadWeek(business, lastWeek)
            // Throwing here ends the block before copyWeek runs, so the viewed week is unchanged.
            if (lastSchedule == null) throw BusinessError.InvalidInput(
                if (isEnglish) "Last week has no shifts" else "בשבוע הקודם אין משמרות"
            )
            val (created, failedCount) = ScheduleService.copyWeek(business, lastSchedule, s.weekStart)
            copied = created.size
            skipped = failedCount
            loadWeek()
        }
        if (!ok) return false
        // Copied 0 with skipped 0 means last week had nothing to copy, while copied 0 with skipped
        // 3 means every copy failed. Both cases return false even though run succeeded.
        if (copied == 0) {
            set {
                copy(
                    error = BusinessError.InvalidInput(
                        if (skipped == 0) {
                            if (isEnglish) "Last week has no shifts" else "בשבוע הקודם אין משמרות"
                        } else {
                            if (isEnglish) "No shift could be copied. Check your connection and try again."
                            else "אף משמרת לא הועתקה. בדוק את החיבור ונסה שוב."
                        }
                    )
                )
            }
            return false
        }
        var message = bizCount(copied, "משמרת אחת הועתקה", "משמרות הועתקו", "shift copied", "shifts copied", isEnglish)
        // Append how many shifts failed to copy.
        if (skipped != 0) {
            // With copied 5 and skipped 2, the bizCount text gets " · 2 could not be" appended.
            message += if (isEnglish) " · $skipped could not be" else " · $skipped לא הועתקו"
        }
        show(message)
        return true
    }

    // MARK: part 6
    /*
     * Drives a manager's scheduling screen by passing each action to ScheduleService and then updating
     * a ManagerState held in a MutableStateFlow. Most actions go through run, which takes an English
     * or Hebrew message and a block, and returns a Boolean to the caller. Actions that change shifts
     * then read cachedShifts() again and store it in state. Actions that need a schedule get one from
     * ensureSchedule() before calling the service.
     */

    suspend fun applyTemplates(templates: List<ShiftTemplate>, dayKeys: List<String>): Boolean = run(if (isEnglish) "Shifts added" else "המשמרות נוספו") {
        // The schedule from ensureSchedule() is the target the templates are written into; only
        // the days named in dayKeys are passed on.
        val current = ensureSchedule()
        ScheduleService.applyTemplates(
            templates = templates,
            business = business,
            schedule = current,
            dayKeys = dayKeys,
        )
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun fillWeekFromStandingShifts(): Boolean {
        // A call made while a fill is in progress returns false at once, so two fills never run
        // together.
        if (s.isFilling) return false
        set { copy(isFilling = true) }
        return try {
            // (shifts added, standing shifts due this week)
            var count = Pair(0, 0)
            // Passes null instead of a message because the text depends on the counts, which are
            // known only after the block has run.
            val ok = run(null) {
                count = BusinessSetupService.fillWeek(business, s.weekStart, isEnglish)
                // schedule becomes null when no snapshot exists.
                set { copy(shifts = cachedShifts(), schedule = cache.snapshot(businessID)?.schedule(weekKey)) }
            }
            if (ok) {
                val (added, totalPlaceholders) = count
                // Branch order matters. (0, 0) gives "no standing shifts left", and (0, 4) gives
                // "already has them". (3, 5) on a published schedule gives "3 drafts added…". The
                // Hebrew branches pick a singular form when added is 1.
                val msg = when {
                    totalPlaceholders == 0 -> if (isEnglish) "No standing shifts left this week" else "לא נשארו השבוע משמרות קבועות להוסיף"
                    added == 0 -> if (isEnglish) "This week already has the standing shifts" else "השבוע כבר כולל את המשמרות הקבועות"
                    isPublished && isEnglish -> "$added drafts added. Publish the changes so staff see them"
                    isPublished ->
                        if (added == 1) "נוספה טיוטה אחת. פרסם את השינויים כדי שהעובדים יראו"
                        else "נוספו $added טיוטות. פרסם את השינויים כדי שהעובדים יראו"
                    isEnglish -> "$added shifts added"
                    else -> if (added == 1) "נוספה משמרת אחת" else "נוספו $added משמרות"
                }
                show(msg)
            }
            ok
        } finally {
            // Runs in finally, so isFilling is cleared even when run or show throws.
            set { copy(isFilling = false) }
        }
    }

    suspend fun updateScheduleNote(note: String, deadline: Instant?): Boolean = run(if (isEnglish) "Saved" else "נשמר") {
        val updated = ScheduleService.updateScheduleNote(
            schedule = ensureSchedule(),
            business = business,
            note = note,
            constraintsDeadline = deadline,
        )
        // Stores the schedule the service returns, so the note and the requests deadline show
        // without a reload. A null deadline is passed through unchanged.
        set { copy(schedule = updated) }
    }

    /**
     * Any exception becomes null, so a null result means the check failed, not that it returned an
     * empty list.
     */
    suspend fun conflicts(userID: String, shift: Shift): List<ScheduleConflict>? = try {
        ScheduleService.conflicts(
            userID = userID,
            candidate = shift,
            business = business,
            member = member(userID),
            availability = availability(userID),
        )
    } catch (e: Exception) { null }

    suspend fun assign(userID: String, role: String, shift: Shift): Boolean = run(if (isEnglish) "Assigned" else "שובץ") {
        ScheduleService.assign(userID, role, shift, business)
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun unassign(userID: String, shift: Shift): Boolean = run(if (isEnglish) "Removed" else "הוסר") {
        ScheduleService.unassign(userID, shift, business)
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun setReinforcementNeed(from: Instant?, required: List<RoleRequirement>, shift: Shift): Boolean = run(if (isEnglish) "Saved" else "נשמר") {
        // No start clears the need: a start at the shift's own start is no reinforcement.
        ScheduleService.setReinforcementNeed(from ?: shift.startTime, required, shift, business)
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun setReinforcement(userID: String, start: Instant?, shift: Shift): Boolean = run(if (isEnglish) "Saved" else "נשמר") {
        ScheduleService.setReinforcement(userID, start, shift, business)
        set { copy(shifts = cachedShifts()) }
    }

    suspend fun approve(join: JoinRequest, roles: List<String>, maxWeeklyHours: Double, canWorkDoubles: Boolean, level: StaffLevel): Boolean = run(if (isEnglish) "Approved" else "אושר") {
        BusinessService.approve(join, business, roles, maxWeeklyHours, canWorkDoubles, level)
    }

    suspend fun reject(join: JoinRequest): Boolean = run(if (isEnglish) "Rejected" else "נדחה") {
        BusinessService.reject(join, business)
    }

    suspend fun removeMember(member: BusinessMember): Boolean = run(if (isEnglish) "Member removed" else "העובד הוסר") {
        BusinessService.removeMember(member, business)
    }

    suspend fun forgetMember(member: BusinessMember): Boolean = run(if (isEnglish) "Deleted" else "נמחק") {
        BusinessService.forgetMember(member, business)
    }

    /**
     * Lists members whose status is anything but APPROVED, leaving out the business owner. The
     * list is sorted by userRecordID in reverse string order; for example, "b" comes before "a".
     */
    val formerStaff: List<BusinessMember> get() = s.members
        .filter { it.status != MemberStatus.APPROVED && it.userRecordID != business.ownerUserRecordName }
        .sortedByDescending { it.userRecordID }

    suspend fun updateMember(member: BusinessMember, roles: List<String>, maxWeeklyHours: Double, canWorkDoubles: Boolean, level: StaffLevel): Boolean = run(if (isEnglish) "Saved" else "נשמר") {
        BusinessService.updateMember(member, business, roles, maxWeeklyHours, canWorkDoubles, level)
    }

    suspend fun approveRequest(request: ShiftRequest): Boolean = run(if (isEnglish) "Request approved" else "הבקשה אושרה") {
        RequestService.approve(request, business)
        // Runs only after approval finishes, so the reloaded week reflects the approved request.
        loadWeek()
        // Shifts are re-read after approval because an approved request can change them.
        set { copy(shifts = cachedShifts()) }
    }

    // MARK: part 7
    /*
     * Backs the manager screens with one ManagerState flow and suspend actions for shift requests,
     * returns, templates, invites and business settings. Most actions wrap a BusinessService call in
     * the shared run helper, which takes an optional success toast and hands back a Boolean. Actions
     * that need the call's result capture it in a local variable from inside that block. They then
     * show a message or return the value only when run reported success.
     */
    /** State and actions behind the manager screens. */


    suspend fun rejectRequest(request: ShiftRequest, note: String): Boolean {
        // Written inside the run lambda, because run itself returns only the success flag.
        var out: ShiftRequest? = null
        val ok = run(successToast = null) {
            out = RequestService.reject(request, business, note = note)
        }
        // Copied into a val so it can be smart-cast; a var captured by a lambda cannot be.
        val result = out
        if (ok && result != null) {
            // Checks the returned request, not the one passed in, since the service decides its
            // final status.
            if (result.status == RequestStatus.APPROVED) {
                // The request can come back approved; report who holds the shift now.
                show(returnToast(result))
            } else {
                show(
                    when {
                        // The message branch follows the original request's isReturn, so declining
                        // a return says the shift stays with its holder.
                        request.isReturn -> if (isEnglish)
                            "The shift stays with them"
                        else "המשמרת נשארת אצל העובד/ת"
                        else -> if (isEnglish) "Request declined" else "הבקשה נדחתה"
                    }
                )
            }
        }
        return ok
    }

    // ----- Returns

    private fun returnToast(out: ShiftRequest): String =
        if (out.targetUserID.isEmpty()) {
            // An empty targetUserID means the shift had no single taker and was reopened to all
            // staff.
            if (isEnglish) "Opened to everyone. Staff were notified"
            else "המשמרת נפתחה לכולם והעובדים קיבלו התראה"
        } else {
            if (isEnglish) "${out.targetName} takes the shift"
            else "${out.targetName} שובץ/ה במקום"
        }

    /** Approve a return. Pass the taker to reassign, null to reopen to everyone. */
    suspend fun resolveReturn(request: ShiftRequest, member: BusinessMember?): Boolean {
        var out: ShiftRequest? = null
        // The taker's display name is looked up before the call and sent along with the member; a
        // null member gives an empty name.
        val takerName = member?.let { name(it.userRecordID) }.orEmpty()
        val ok = run(successToast = null) {
            // A null member passes a null user record ID; the week is reloaded after resolving.
            out = RequestService.resolveReturn(request, business, member?.userRecordID, takerName)
            loadWeek()
        }
        val result = out
        // No toast is shown on failure or when the service returns nothing.
        if (ok && result != null) show(returnToast(result))
        return ok
    }

    /**
     * Recomputed from pendingRequests on every read, so it always reflects the latest list.
     */
    val pendingReturns: List<ShiftRequest>
        get() = pendingRequests.filter { it.isReturn }

    /**
     * Matches both shift and requester; gives null when no pending return fits.
     */
    fun pendingReturn(shiftID: String, userID: String): ShiftRequest? =
        pendingReturns.firstOrNull { it.shiftID == shiftID && it.requesterUserID == userID }

    // ----- Templates

    suspend fun saveTemplate(template: ShiftTemplate): Boolean =
        run(successToast = if (isEnglish) "Template saved" else "התבנית נשמרה") {
            ScheduleService.saveTemplate(template, business)
            // Reloads templates so state reflects the stored list, including the new one.
            val templates = ScheduleService.loadTemplates(business)
            set { copy(templates = templates) }
        }

    suspend fun deleteTemplate(template: ShiftTemplate): Boolean =
        run(successToast = if (isEnglish) "Template deleted" else "התבנית נמחקה") {
            ScheduleService.deleteTemplate(template, business)
        }

    // ----- Invite

    suspend fun loadInvite() {
        // Demo mode marks the screen loaded without fetching or creating an invite.
        if (BusinessDemo.isOn()) {
            set { copy(inviteLoad = LoadState.LOADED) }
            return
        }
        set { copy(inviteLoad = LoadState.LOADING) }
        try {
            // Reuse the current invite; create one only if none exists.
            val invite = BusinessService.currentInvite(business) ?: BusinessService.createInvite(business)
            set { copy(invite = invite, inviteLoad = LoadState.LOADED) }
        } catch (e: Exception) {
            // Only loadState and error change here, so any invite already in state is kept.
            set { copy(inviteLoad = LoadState.FAILED, error = SupabaseService.map(e)) }
        }
    }

    /** Returns the new invite link, or null if creating it failed. */
    suspend fun createInviteLink(): InviteLinkService.Link? {
        var link: InviteLinkService.Link? = null
        val ok = run(successToast = null) {
            link = InviteLinkService.createLink(business, isEnglish)
        }
        // Gives null whenever run failed, even if a link was assigned before the failure.
        return if (ok) link else null
    }

    suspend fun regenerateInvite(): Boolean =
        run(successToast = if (isEnglish) "New code created" else "נוצר קוד חדש") {
            val invite = BusinessService.regenerateInvite(business)
            // The new invite reaches state only after the service has returned it.
            set { copy(invite = invite) }
        }

    // ----- Settings

    /** Puts [b] into the membership and reloads the memberships so they agree. */
    private suspend fun replaceBusiness(b: Business) {
        set { copy(membership = membership.copy(business = b)) }
        sync.reloadMemberships()
    }

    suspend fun updateBusiness(
        name: String, category: String, city: String,
        maxWeeklyHours: Double, minRestHours: Double, unclaimCutoffHours: Double,
        defaultBreakMinutes: Int, reminderMinutesDefault: Int
    ): Boolean =
        run(successToast = if (isEnglish) "Saved" else "נשמר") {
            val updated = BusinessService.updateBusiness(
                business, name, category, city, maxWeeklyHours, minRestHours,
                unclaimCutoffHours, defaultBreakMinutes, reminderMinutesDefault
            )
            // The Business returned by the service, not the passed fields, becomes the stored one.
            replaceBusiness(updated)
        }

    // MARK: part 8
    /*
     * Runs manager actions on one business. Each action is wrapped in run with a status text in
     * English or Hebrew, chosen by isEnglish, and returns the Boolean that run yields. Edits go
     * through BusinessService, and the Business it returns is handed to replaceBusiness, so later
     * calls start from the updated copy.
     */

    // ---------- Location / roles / lifecycle ----------

    suspend fun updateLocation(
        latitude: Double,
        longitude: Double,
        name: String,
        radius: Double,
        mode: GeofenceMode,
        exitAlerts: Boolean,
    ): Boolean = run(if (isEnglish) "Location saved" else "המיקום נשמר") {
        // All six geofence settings go in one service call, so a single replaceBusiness covers
        // them.
        replaceBusiness(BusinessService.updateLocation(business, latitude, longitude, name, radius, mode, exitAlerts))
    }

    /**
     * Passes null instead of a status text, unlike every other action here.
     */
    suspend fun addRole(role: String): Boolean = run(null) {
        replaceBusiness(BusinessService.addRole(role, business))
    }

    suspend fun renameRole(old: String, new: String): Boolean =
        run(if (isEnglish) "Role renamed" else "התפקיד שונה") {
            replaceBusiness(BusinessService.renameRole(old, new, business))
        }

    suspend fun deleteRole(role: String): Boolean =
        run(if (isEnglish) "Role removed" else "התפקיד הוסר") {
            replaceBusiness(BusinessService.deleteRole(role, business))
        }

    suspend fun reactivate(): Boolean =
        run(if (isEnglish) "Business reopened" else "העסק נפתח מחדש") {
            replaceBusiness(BusinessService.reactivateBusiness(business))
        }

    suspend fun deactivate(): Boolean =
        run(if (isEnglish) "Business closed" else "העסק נסגר") {
            // Reactivate and deactivate each start from the current business, so the outcome
            // depends on which one ran last.
            replaceBusiness(BusinessService.deactivateBusiness(business))
        }

    suspend fun deleteBusiness(): Boolean =
        run(if (isEnglish) "Business deleted" else "העסק נמחק") {
            BusinessService.deleteBusiness(business)
            // Local cleanup follows the service delete in a fixed order: sync forgets the ID, the
            // role store is told, then memberships reload. Unlike the other actions,
            // replaceBusiness is not called here.
            sync.forgetBusiness(businessID)
            AppRoleStore.shared.businessWasDeleted(businessID)
            sync.reloadMemberships()
        }
}
