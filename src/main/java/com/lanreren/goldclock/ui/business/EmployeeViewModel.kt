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
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.ConflictChecker
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.model.WeekBoard
import com.lanreren.goldclock.business.service.AvailabilityService
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.RequestService
import com.lanreren.goldclock.business.service.ScheduleService
import com.lanreren.goldclock.business.service.ShiftReminderService
import com.lanreren.goldclock.business.supabase.SupabaseService
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel צוות המשמרות. מחזיק מצב צד-לקוח ([EmployeeState]), חושף נגזרות מחושבות
 * ופעולות — הנתונים מגיעים מ-[BusinessService]/[BusinessSyncCoordinator]/[BusinessCache]/
 * [AvailabilityService]/[ScheduleService].
 */
class EmployeeViewModel(val businessID: String) : ViewModel() {

    private val sync get() = BusinessSyncCoordinator
    private val cache get() = BusinessCache
    private val visibilityToken = java.util.UUID.randomUUID().toString()

    val state: MutableStateFlow<EmployeeState> = MutableStateFlow(
        kotlin.run {
            // Falls back to the cached membership list, and finally to an empty placeholder
            // business so the state is never null.
            val initialMembership = sync.membership(businessID)
                ?: BusinessService.cachedMemberships(sync.me)
                    .find { it.business.id == businessID }
                ?: BusinessMembership(Business.new("", "", "", emptyList(), ""), null, null, false)
            val cal = initialMembership.business.calendar
            EmployeeState(
                membership = initialMembership,
                weekStart = cal.weekStart(Instant.now()),
            )
        },
    )
    private fun set(change: (EmployeeState) -> EmployeeState) = state.update(change)
    val s: EmployeeState get() = state.value

    init {
        reloadFromCache()
        // מתעדכן מחדש בכל שינוי נתונים של העסק הזה.
        viewModelScope.launch {
            BusinessEvents.dataDidChange.collect { id ->
                if (id == businessID) {
                    reloadFromCache()
                    refreshMyShifts()
                }
            }
        }
    }

    // ── נגזרות ──────────────────────────────────────────────────────────────
    val business: Business get() = s.membership.business
    val cal: com.lanreren.goldclock.business.model.BusinessCalendar get() = business.calendar
    val me: String get() = sync.me ?: ""
    val isEnglish: Boolean get() = LocalUser.isEnglish
    val weekKey: String get() = cal.dayKey(s.weekStart)
    val myRoles: List<String> get() = s.membership.myRoles
    val isApproved: Boolean get() = s.membership.isApproved
    val approvedMembers: List<BusinessMember> get() = TrustPolicy.approvedMembers(s.members, business)
    /** משמרות הרשת הגלויות (ללא טיוטות) — מסוננות ליום הנבחר. */
    val visibleShifts: List<Shift> get() {
        val day = s.selectedDayKey
        return (if (day != null) s.shifts.filter { it.dayKey == day } else s.shifts)
            .filter { it.status != ShiftStatus.DRAFT }
    }

    /** משמרות הרשת לפי יום (לתצוגת השבוע). */
    val shiftsByDay: Map<String, List<Shift>> get() = s.shifts.filter { it.status != ShiftStatus.DRAFT }.groupBy { it.dayKey }
    val shiftCounts: Map<String, Int> get() = shiftsByDay.mapValues { it.value.size }
    val myDayKeys: Set<String> get() =
        s.shifts.filter { it.isAssigned(me) && it.status == ShiftStatus.PUBLISHED }.map { it.dayKey }.toSet()

    /**
     * משמרות פנויות שאני יכול/ה לתפוס — פורסמו, עוד לא התחילו, לא שלי, יש בהן
     * תפקיד פתוח שלי, ולא הגעתי למכסת המשמרות לאותו יום (2 אם מותרות כפולות, אחרת 1).
     */
    val openShiftsForMe: List<Shift> get() {
        if (!business.isActive) return emptyList()
        // מספר המשמרות שכבר שלי בכל יום.
        val countByDay = s.shifts
            .filter { it.isAssigned(me) && !it.isCancelled }
            .groupBy { it.dayKey }.mapValues { it.value.size }
        // With doubles allowed a day holds at most two of my shifts, otherwise one; a day already
        // at the cap hides all its open shifts.
        val cap = if (canWorkDoubles) 2 else 1
        return s.shifts.filter {
            it.status == ShiftStatus.PUBLISHED &&
                !it.hasStarted &&
                !it.isAssigned(me) &&
                it.openRoles(myRoles).isNotEmpty() &&
                (countByDay[it.dayKey] ?: 0) < cap
        }
    }

    /** משמרות השבוע ששויכו לי. */
    val myWeekShifts: List<Shift> get() =
        s.shifts.filter { it.isAssigned(me) && it.status != ShiftStatus.DRAFT }

    /** משמרותיי הקרובות שפורסמו ועוד לא עברו, לפי שעת התחלה. */
    val myUpcomingShifts: List<Shift> get() = s.myShifts
        .filter { it.status == ShiftStatus.PUBLISHED && !it.isPast }
        .sortedBy { it.startTime }
    /** המשמרת הקרובה להיום — לכרטיס "המשמרת הבאה". */
    val nextShift: Shift? get() = myUpcomingShifts.firstOrNull()

    val incomingSwaps: List<ShiftRequest> get() =
        s.requests.filter { it.isPending && (it.isSwap) && it.targetUserID == me && it.targetAccepted == 0 }
    val myRequests: List<ShiftRequest> get() =
        s.requests.filter { it.requesterUserID == me }.sortedByDescending { it.createdAt }

    /** תג ה"בקשות" — החלפות נכנסות שמחכות לי. */
    val badgeCount: Int get() = incomingSwaps.size

    val weeklyHours: Double get() = ConflictChecker.weeklyHours(me, s.shifts, s.weekStart, cal)
    val weeklyLimit: Double get() = s.membership.member?.effectiveMaxWeeklyHours(business) ?: business.maxWeeklyHours

    /** שם להצגה לפי userID — nil-safe. */
    fun name(userID: String): String {
        val display = cache.snapshot(businessID)?.displayName(userID).orEmpty()
        if (display.isNotEmpty()) return display
        return if (userID == me) (if (isEnglish) "Me" else "אני")
        else (if (isEnglish) "Co-worker" else "עמית/ה")
    }

    /** משמרת לפי מזהה — ממשמרות השבוע, ממשמרותיי, ואז מהקאש. */
    fun shift(id: String): Shift? =
        s.shifts.find { it.id == id }
            ?: s.myShifts.find { it.id == id }
            ?: cache.snapshot(businessID)?.shifts?.get(id)

    /**
     * מי יכול/ה לקבל את [shift] בהחלפה — עמיתים מאושרים עם התפקיד שלי במשמרת,
     * שאינם אני, אינם בעל/ת העסק, ואינם משובצים כבר למשמרת.
     */
    fun swapCandidates(shift: Shift): List<BusinessMember> {
        // With no role of mine in the shift there is nothing to swap, so the list is empty.
        val role = shift.role(me) ?: return emptyList()
        return approvedMembers.filter {
            // The owner is excluded from candidates even when approved and holding the role.
            it.userRecordID != me &&
                it.userRecordID != business.ownerUserRecordName &&
                role in it.assignedRoles &&
                !shift.isAssigned(it.userRecordID)
        }
    }

    /**
     * משמרות של [userID] שאפשר להציע בהחלפה — פורסמו, עוד לא התחילו, התפקיד של
     * [userID] בהן הוא אחד מהתפקידים שלי, ואני עדיין לא משובץ/ת אליהן.
     */
    fun exchangeableShifts(userID: String): List<Shift> =
        s.shifts.filter {
            it.status == ShiftStatus.PUBLISHED &&
                !it.hasStarted &&
                (it.role(userID) in myRoles) &&
                !it.isAssigned(me)
        }

    val canSignUp: Boolean get() = business.isActive && isApproved
    val canWorkDoubles: Boolean
        get() = ScheduleService.canWorkDoubles(me, s.membership.member, business)

    fun board(isEnglish: Boolean) = WeekBoard(s.shifts, cal.dayKeys(s.weekStart), cal, isEnglish)

    fun isClaimable(sh: Shift): Boolean =
        canSignUp &&
            sh.status == ShiftStatus.PUBLISHED &&
            !sh.hasStarted &&
            !sh.isAssigned(me) &&
            sh.openRoles(myRoles).isNotEmpty()

    /** התנגשויות של משמרת כפולה — כל משמרת נבדקת כשהשנייה כבר שלי. null בכישלון. */
    suspend fun conflictsPreviewDouble(a: Shift, b: Shift): List<ScheduleConflict>? {
        val member = s.membership.member
        return try {
            // Each half is checked as if the other half were already mine, so a clash between the
            // two shifts is reported.
            val first = ScheduleService.conflicts(me, a, business, member, s.myAvailability, alsoTaking = listOf(b))
            val second = ScheduleService.conflicts(me, b, business, member, s.myAvailability, alsoTaking = listOf(a))
            (first + second).distinct()
        } catch (_: Exception) { null }
    }

    suspend fun claimDouble(a: Shift, roleA: String, b: Shift, roleB: String): Boolean =
        run(if (isEnglish) "Double shift booked ⚡" else "נרשמת למשמרת כפולה ⚡") {
            // Both shifts go in one call, and own shifts refresh only afterwards.
            ScheduleService.claimDouble(a, roleA, b, roleB, business, s.membership)
            refreshMyShifts()
        }

    // ── טעינה מקומית (ללא רשת) ──────────────────────────────────────────────

    /**
     * טוען את כל התצוגה מה-snapshot שבקאש — ללא רשת. אם אין snapshot, מתעדכנת
     * רק החברות בעסק.
     */
    fun reloadFromCache() {
        // Membership is refreshed even when no snapshot exists, so approval and roles can update
        // before shift data arrives.
        sync.membership(businessID)?.let { latest -> set { st -> st.copy(membership = latest) } }
        val snap = cache.snapshot(businessID) ?: return
        val now = Instant.now()
        set { st ->
            st.copy(
                membership = st.membership.copy(business = snap.business),
                shifts = snap.shifts(weekKey).filter { it.status != ShiftStatus.DRAFT },
                myShifts = snap.shiftsAssignedTo(me).filter { it.endTime > now.minusSeconds(86400) && it.startTime < now.plusSeconds(86400 * 15) },
                members = snap.members,
                requests = snap.requests,
                schedule = snap.schedule(weekKey),
                myAvailability = snap.availability.firstOrNull { it.weekKey == weekKey && it.userRecordID == me },
            )
        }
        // מאחד טיוטות זמינות מקומיות שלא נשמרו עם העותק שנטען כעת מהקאש.
        mergeLateServerCopy()
    }

    // ── פעולות מחזור חיים ───────────────────────────────────────────────────

    fun onAppear() {
        // The token ties visibility to this ViewModel instance, so clearing it does not affect
        // another screen of the same business.
        BusinessRouter.setVisible(businessID, visibilityToken)
        viewModelScope.launch { refresh() }
    }

    fun onDisappear() {
        BusinessRouter.clearVisible(visibilityToken)
    }

    /** מושך מהשרת ואז טוען את השבוע המוצג. */
    suspend fun refresh() {
        // Re-entrant calls are dropped rather than queued; a refresh requested while one is
        // running is simply ignored.
        if (s.isLoading) return
        set { it.copy(isLoading = true) }
        try {
            // The sync error does not stop loadWeek, so the cached week is still shown; the error
            // is stored only after loading.
            val err = sync.refresh(s.membership, true)
            loadWeek()
            if (err != null) set { it.copy(loadError = err) }
        } finally {
            // isLoading is reset in finally so a thrown exception cannot leave the guard above
            // stuck on true and block every later refresh.
            set { it.copy(isLoading = false) }
        }
    }

    private var weekJob: kotlinx.coroutines.Job? = null

    /** טוען מהשרת את השבוע המוצג ואת הזמינות שלי; בדמו טוען מהקאש בלבד. */
    suspend fun loadWeek() {
        if (BusinessDemo.isOn()) { reloadFromCache(); return }
        val week = s.weekStart
        try {
            ScheduleService.loadWeek(business, week)
            // The week may have changed while the network call ran; bailing out here keeps a stale
            // week from overwriting the state of the week now shown.
            if (s.weekStart != week) return // שבוע שונה בינתיים: הטעינה הזו כבר מיותרת.
            reloadFromCache()
            AvailabilityService.myAvailability(business, week)
            // Checked again after the second await, since the user can move weeks between the two
            // loads.
            if (s.weekStart != week) return
            reloadFromCache()
            clearLoadError()
        } catch (e: Exception) {
            // Fallback: keep showing the local cache, and surface the error clearly.
            if (s.weekStart == week) set { it.copy(loadError = SupabaseService.map(e)) }
        }
    }

    fun moveWeek(n: Int) { set { it.copy(weekStart = cal.weekStart(n, it.weekStart)) }; weekDidChange() }
    fun goToWeek(ws: Instant) {
        if (ws != s.weekStart) { set { it.copy(weekStart = ws) }; weekDidChange() }
    }
    fun selectDay(key: String?) { set { it.copy(selectedDayKey = key) } }
    fun weekDidChange() {
        // The selected day belongs to the old week, so it is cleared before reloading or
        // visibleShifts would filter the new week by a day key it does not contain.
        set { it.copy(selectedDayKey = null) }
        reloadFromCache()
        // Cancels the previous week load so only the latest request can reach reloadFromCache; the
        // guard inside loadWeek covers the window before cancellation takes effect.
        weekJob?.cancel()
        weekJob = viewModelScope.launch { loadWeek() }
    }

    // ── בסיסי (run / toast / שגיאות) ────────────────────────────────────────

    /** מריץ פעולה, מרענן מהקאש ומציג toast; מחזיר האם הפעולה הצליחה. */
    private suspend fun run(successToast: String? = null, op: suspend () -> Unit): Boolean {
        // isBusy is cleared in finally, so it is reset on both success and failure.
        set { it.copy(isBusy = true) }
        return try {
            op()
            // Reload after success so the UI reflects the cache the operation wrote.
            reloadFromCache()
            if (successToast != null) show(successToast)
            true
        } catch (e: Exception) {
            BizLog.error("action", e)
            set { it.copy(error = SupabaseService.map(e)) }
            // Also reloads after a failure so state returns to whatever the cache now holds.
            reloadFromCache()
            false
        } finally {
            set { it.copy(isBusy = false) }
        }
    }

    private var toastJob: kotlinx.coroutines.Job? = null
    fun show(text: String) {
        // A new toast cancels the pending hide, so each toast stays its full 2200 ms instead of
        // being cleared early by an older timer.
        toastJob?.cancel()
        set { it.copy(toast = text) }
        toastJob = viewModelScope.launch {
            kotlinx.coroutines.delay(2200)
            set { it.copy(toast = null) }
        }
    }

    fun clearError() = set { it.copy(error = null) }
    fun setError(e: BusinessError) = set { it.copy(error = e) }
    fun clearLoadError() = set { it.copy(loadError = null) }

    /** תצוגה מקדימה של ההתנגשויות אם אשובץ ל-[shift]; null בכישלון. */
    suspend fun conflictsPreview(shift: Shift, excluding: Set<String> = emptySet()): List<ScheduleConflict>? {
        return try {
            ScheduleService.conflicts(me, shift, business, s.membership.member, s.myAvailability, excluding)
        } catch (_: Exception) { null }
    }

    /** מאתר משמרת — מהקאש, ובמקרה חסר מביא מהשרת. */
    suspend fun resolveShift(id: String): Shift? {
        shift(id)?.let { return it }
        // A failed fetch returns null instead of throwing; the cache is reloaded either way.
        val fetched = try { ScheduleService.fetchShift(id, business) } catch (_: Exception) { null }
        reloadFromCache()
        return fetched
    }

    // ── פעולות משמרות ───────────────────────────────────────────────────────

    suspend fun claim(shift: Shift, role: String): Boolean =
        run(if (isEnglish) "You're on the shift ✓" else "נרשמת למשמרת ✓") {
            // Refresh runs only after the claim returns; a thrown claim skips it.
            ScheduleService.claim(shift, role, business, s.membership)
            refreshMyShifts()
        }

    /** הרשמה כתגבור למשמרת. */
    suspend fun claimReinforcement(shift: Shift, role: String): Boolean =
        run(if (isEnglish) "You're on as reinforcement ✓" else "נרשמת לתגבור ✓") {
            // Unlike a plain claim, no membership is passed here; refresh follows only a completed
            // claim.
            ScheduleService.claimReinforcement(shift, role, business)
            refreshMyShifts()
        }

    suspend fun returnShift(shift: Shift): Boolean =
        run(if (isEnglish) "Shift given back to the manager" else "המשמרת הוחזרה למנהל") { RequestService.createDrop(shift, business, s.membership) }

    /** מאתר בקשת `swap` ממתינה שלי עבור [shift]. */
    fun pendingSwap(shift: Shift): ShiftRequest? =
        RequestService.cachedRequests(business).firstOrNull {
            it.requesterUserID == me && it.shiftID == shift.id && it.isPending && it.isSwap
        }

    /** מאתר בקשת `return` ממתינה שלי עבור [shift]. */
    fun pendingReturn(shift: Shift): ShiftRequest? =
        RequestService.cachedRequests(business).firstOrNull {
            it.requesterUserID == me && it.shiftID == shift.id && it.isPending && it.isReturn
        }

    suspend fun requestSwap(shift: Shift, target: BusinessMember, targetShift: Shift?): Boolean =
        run(if (isEnglish) "Swap request sent" else "בקשת ההחלפה נשלחה") {
            // The caller's membership is passed alongside the target, so both sides of the swap are
            // identified.
            RequestService.createSwap(shift, business, s.membership, target, targetShift)
        }

    suspend fun respond(request: ShiftRequest, accept: Boolean): Boolean {
        val toast = if (accept) { if (isEnglish) "Accepted — waiting for the manager" else "אישרת — ממתין לאישור המנהל" }
                    else { if (isEnglish) "Declined" else "סירבת" }
        return run(toast) { RequestService.targetRespond(request, accept, business, s.membership) }
    }

    suspend fun cancelRequest(request: ShiftRequest): Boolean =
        run(if (isEnglish) "Request cancelled" else "הבקשה בוטלה") { RequestService.cancel(request, business) }

    /** שומר אילוצים. */
    suspend fun saveAvailability(availability: Availability): Boolean =
        run(if (isEnglish) "Constraints saved" else "האילוצים נשמרו") {
            // Stores the returned copy as current state and drops this week's draft, since the
            // save went through.
            val saved = AvailabilityService.save(availability, business)
            set { it.copy(myAvailability = saved, availabilityDrafts = it.availabilityDrafts - availability.weekKey) }
        }

    // ── עריכת עותק טיוטה מקומי של זמינות ────────────────────────────────────

    /** הזמינות שלי לשבוע המוצג, או זמינות ריקה חדשה. */
    fun newAvailability(): Availability =
        s.myAvailability ?: Availability.new(business, weekKey, me, s.membership.displayName)

    fun hasUnsavedAvailability(weekKey: String): Boolean = s.availabilityDrafts[weekKey] != null

    /**
     * טיוטת הזמינות לשבוע [weekKey]: הטיוטה המקומית מ-`availabilityDrafts`, אחרת
     * העותק שבקאש, אחרת זמינות ריקה חדשה (null אם אין משתמש/ת).
     */
    fun availabilityDraft(weekKey: String): Availability? {
        s.availabilityDrafts[weekKey]?.let { return it }
        val fromServer = cache.snapshot(businessID)?.availability?.firstOrNull {
            it.weekKey == weekKey && it.userRecordID == me
        }
        if (fromServer != null) return fromServer
        // Without a signed-in user no empty availability is built, since it would have no owner.
        if (me.isEmpty()) return null
        return Availability.new(business, weekKey, me, s.membership.displayName)
    }

    /** שמירה מקומית בלבד — **שום קריאת רשת**, וגם לא שמירה ב-DB. */
    fun setAvailabilityDraft(a: Availability) {
        set { st -> st.copy(availabilityDrafts = st.availabilityDrafts + (a.weekKey to a)) }
    }

    fun discardAvailabilityDraft(weekKey: String) {
        set { st -> st.copy(availabilityDrafts = st.availabilityDrafts - weekKey) }
    }

    /**
     * מאחד כל טיוטת זמינות מקומית שעוד לא נשמרה (`modificationDate == null`) עם
     * העותק שבקאש: איחוד הימים והטווחים החסומים, ימים מועדפים שאינם חסומים,
     * ומקסימום משמרות/הערה מהטיוטה כשהוגדרו בה.
     */
    private fun mergeLateServerCopy() {
        val drafts = s.availabilityDrafts
        val updated = drafts.toMutableMap(); var changed = false
        for ((wk, local) in drafts) {
            // A draft with a modificationDate is treated as already saved and left untouched; only
            // never-saved drafts are merged with the server copy.
            if (local.modificationDate != null) continue
            val server = cache.snapshot(businessID)?.availability?.firstOrNull {
                it.weekKey == wk && it.userRecordID == me
            } ?: continue
            // Union of server and local blocked days, deduplicated and sorted, so blocking a day
            // on either side keeps it blocked.
            val unavailable = (server.unavailableDayKeys + local.unavailableDayKeys).toSet().sorted()
            // A day blocked on either side wins over being preferred: preferred days that appear
            // in the blocked union are dropped.
            val preferred = (server.preferredDayKeys + local.preferredDayKeys).toSet()
                .filter { it !in unavailable }.sorted()
            // Server ranges keep their order and only local ranges the server lacks are appended,
            // so equal ranges are never doubled.
            val closedRanges = server.unavailableRanges +
                local.unavailableRanges.filter { it !in server.unavailableRanges }
            // Zero in the local draft means "not set", so the server value is kept; for example
            // local 0 and server 3 gives 3, local 2 and server 3 gives 2.
            val maxShifts = if (local.maxShiftsWanted != 0) local.maxShiftsWanted else server.maxShiftsWanted
            // An empty local note likewise falls back to the server note.
            val note = local.note.ifEmpty { server.note }
            updated[wk] = server.copy(
                unavailableDayKeys = unavailable,
                unavailableRanges = closedRanges,
                preferredDayKeys = preferred,
                maxShiftsWanted = maxShifts,
                note = note,
            )
            changed = true
        }
        // State is written only when at least one draft was merged, avoiding a needless emission
        // on every reload.
        if (changed) set { it.copy(availabilityDrafts = updated) }
    }

    /**
     * מייצא את [shifts] ליומן. מחזיר את התוצאה, או `null` בכישלון (השגיאה כבר
     * הוצגה).
     */
    suspend fun exportToCalendar(shifts: List<Shift>): com.lanreren.goldclock.business.service.CalendarExportService.Result? {
        var result: com.lanreren.goldclock.business.service.CalendarExportService.Result? = null
        // The result is captured through the closure because run only returns success or failure.
        val ok = run(null) { result = com.lanreren.goldclock.business.service.CalendarExportService.export(shifts, business, isEnglish) }
        if (ok) result?.let { show(if (isEnglish) "${it.added + it.updated} events in your calendar" else "${it.added + it.updated} אירועים ביומן שלך") }
        // Null when the operation failed; run has already put the error in state.
        return if (ok) result else null
    }

    suspend fun leave(): Boolean =
        run(null) { BusinessService.leaveBusiness(s.membership); sync.reloadMemberships() }

    /**
     * מושך את משמרותיי מיום אחורה ועד 15 יום קדימה, ממזג עם המשמרות שבקאש
     * באותו טווח, ובונה מחדש את תזכורות המשמרות.
     */
    private suspend fun refreshMyShifts() {
        // Same window as reloadFromCache: from one day back to 15 days ahead.
        val now = Instant.now(); val from = now.minusSeconds(86400); val to = now.plusSeconds(86400 * 15)
        // A failed fetch falls back to an empty list so the cached shifts below still feed the
        // list and the reminders.
        val fresh = try { ScheduleService.loadMyShifts(business, from, to) } catch (_: Exception) { emptyList() }
        val merged = (fresh.associateBy { it.id }.toMutableMap().apply {
            // Cached shifts are put after the fetched ones, so for the same id the cache copy
            // replaces the fetched one.
            cache.snapshot(businessID)?.shifts?.values?.forEach { s ->
                if (!s.startTime.isBefore(from) && s.startTime.isBefore(to)) put(s.id, s)
            }
        }.values)
            .filter { it.isAssigned(me) && it.status != ShiftStatus.DRAFT }
            .sortedBy { it.startTime }
        set { it.copy(myShifts = merged) }
        // Reminders are rebuilt from the merged list, so they follow whatever the fallback left in
        // it.
        ShiftReminderService.rebuild(merged, business, isEnglish)
    }

    /** מאפשר תחילת ספירה: רק המשמרת שלי, פורסמה ועכשיו בתוך חלון ההתחלה (2h לפני). */
    fun canStartClock(shift: Shift): Boolean {
        val now = Instant.now()
        return shift.isAssigned(me) && shift.status == ShiftStatus.PUBLISHED &&
            !now.isBefore(shift.startTime.minusSeconds(2 * 3600)) && !now.isAfter(shift.endTime)
    }
}
