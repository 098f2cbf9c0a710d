/*
 * Keeps a manager's week view in one state flow, in step with a per-week schedule cache and with
 * remote loads. Changing week clears the day selection, repaints from the cache and starts a new
 * load job in place of the old one. Loads drop their results if the week moved while they ran.
 * Mutations go through run, which raises the saving flag, reloads the cache afterwards and records
 * a mapped error on failure.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.AvailabilityService
import com.lanreren.goldclock.business.service.ScheduleService
import com.lanreren.goldclock.business.supabase.SupabaseService
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ManagerViewModel : ViewModel() {
    private var toastJob: Job? = null
    private var weekJob: Job? = null
    private val state: MutableStateFlow<ManagerState>

    /**
     * The week start is captured in ws and checked after each remote call, so a slow response for
     * an earlier week never repaints the screen or clears its error. Demo mode only repaints from
     * the cache.
     */
    suspend fun loadWeek() {
        if (BusinessDemo.isOn) { reloadFromCache(); return }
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
    fun selectDay(key: String?) { set { copy(selectedDay = key) } }

    // Clears the day selection, repaints from cache and restarts the week load.
    fun weekDidChange() {
        set { copy(selectedDay = null) }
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
        set { copy(saving = true) }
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
            set { copy(saving = false) }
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
    suspend fun createShift(start: Instant?, end: Instant?, breakMinutes: Int, note: String?, label: String?,
                            requirements: List<RoleRequirement>?): Boolean = run(if (isEnglish) "Shift added" else "המשמרת נוספה") {
        // A schedule must exist before a shift can be attached to it.
        val sch = ensureSchedule()
        ScheduleService.createShift(business, sch, start, end, breakMinutes, note, label, requirements)
        set { copy(shifts = cachedShifts()) }
    }

}
