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
import com.lanreren.goldclock.business.BusinessEvents
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ManagerViewModel(val businessID: String) : ViewModel() {

    private var attendanceJob: Job? = null
    private var toastJob: Job? = null
    private var weekJob: Job? = null

    private val visibilityToken: String = UUID.randomUUID().toString()

    val state = MutableStateFlow(
        run {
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
    internal fun set(change: (ManagerState) -> ManagerState) {
        state.update(change)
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
}
