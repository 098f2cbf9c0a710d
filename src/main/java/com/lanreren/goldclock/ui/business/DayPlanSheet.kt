/*
 * Provides the sheet where a manager decides how one calendar day runs (as usual, closed, or open
 * with chosen shifts) and the inline note that opens it. DayPlanSheet keeps the draft in
 * remembered Compose states, seeds them from the plan when the day changes, and hands them to
 * DayPlanSheetContent. save reads those same holders, writes the new override into a copy of the
 * plan, and passes it to BusinessSetupService.apply. It then reloads the view model and closes the
 * sheet.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DayOverride
import com.lanreren.goldclock.business.model.DayShift
import com.lanreren.goldclock.business.model.JewishHolidays
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.business.supabase.SupabaseService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import java.time.Instant

/**
 * The five remembered states below hold the draft: mode, per-shift times, enabled shift indices,
 * the saving flag and the pending error. They are passed as MutableState objects to
 * DayPlanSheetContent, so anything it writes lands in these holders.
 */
@Composable
fun DayPlanSheet(
    vm: ManagerViewModel,
    state: ClockState,
    dayKey: String,
    onClose: () -> Unit
) {
    val managerState = vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val eng = state.isEnglish
    val cal = vm.cal
    // If dayKey does not parse, the sheet falls back to the current instant. DayHolidayNote
    // instead draws nothing in that case.
    val day = cal.date(dayKey) ?: Instant.now()
    val plan = vm.business.shiftPlan
    // The holiday's own entry takes precedence. The eve entry is looked up only when there is
    // none, so entry is null on plain days.
    val entry = JewishHolidays.info(day, cal.zone) ?: JewishHolidays.eve(day, cal.zone)

    // These are not keyed on dayKey, so they survive a day change. The effect below overwrites
    // them only when a plan exists.
    val mode = remember { mutableStateOf(DayMode.USUAL) }
    val shifts = remember { mutableStateOf<List<DayShift>>(emptyList()) }
    val enabled = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<BusinessError?>(null) }

    // Reruns when dayKey changes, not when the plan changes. With no plan it returns without
    // touching the states.
    LaunchedEffect(dayKey) {
        val plan = plan ?: return@LaunchedEffect
        val override = plan.holidayRules.days[dayKey]
        mode.value = when {
            override == null -> DayMode.USUAL
            override.isOpen -> DayMode.OPEN
            else -> DayMode.CLOSED
        }
        // Shadows the outer day. From here on it is the list of shifts the plan gives this date,
        // including any override.
        val day = plan.dayShifts(day, cal)
        // Builds one row per shift index from the reference day's segments. An index with no
        // segment falls back to the reference open and extended close, so every index has editable
        // times even when it is off.
        val rows = (0 until plan.shiftCount).map { i ->
            val seg = plan.segments(plan.reference).find { it.index == i }
            DayShift(i, seg?.start ?: plan.reference.open, seg?.end ?: plan.reference.extendedClose)
        }
        // Example: with shiftCount 3, if the date yields indices 0 and 2, rows 0 and 2 take the
        // date's times and row 1 the reference's. enabled then becomes {0, 2}.
        shifts.value = rows.map { s -> day.firstOrNull { it.index == s.index } ?: s }
        enabled.value = day.map { it.index }.toSet()
    }

    BizSheet(cal.dayLabel(dayKey, eng), onClose) {
        DayPlanSheetContent(plan, vm, dayKey, state, managerState, cal, entry, day, eng, onClose, mode, shifts, enabled, saving, error, scope)
    }

    // Shown whenever save has stored an error. Dismissing it clears the error.
    BizErrorAlert(error.value) { error.value = null }
}

// The day's shifts as the plan would lay them out without a hand-set override.
internal fun usualLine(dayKey: String, day: Instant, cal: BusinessCalendar, plan: ShiftSetupPlan): List<DayShift> {
    val copy = plan.copy()
    // The override is dropped only from the copy's rules, via a new map, so dayShifts on the copy
    // gives the layout USUAL mode would restore.
    copy.holidays = plan.holidayRules.copy(days = plan.holidayRules.days - dayKey)
    return copy.dayShifts(day, cal)
}

/** A start or end moved by [delta] minutes, kept within the day and the night after it. */
internal fun ShiftSetupPlan.Companion.shifted(minute: Int, delta: Int): Int = (minute + delta).coerceIn(0, 2 * 1440)

/**
 * Takes the sheet's own state holders and writes saving and error back through them, so the sheet
 * sees both.
 */
internal suspend fun save(
    dayKey: String, cal: BusinessCalendar, day: Instant, vm: ManagerViewModel, eng: Boolean, onClose: () -> Unit,
    isSaving: MutableState<Boolean>, modeState: MutableState<DayMode>, shiftsState: MutableState<List<DayShift>>,
    enabledState: MutableState<Set<Int>>, ms: State<ManagerState>, errorState: MutableState<BusinessError?>, plan: ShiftSetupPlan,
) {
    var saving by isSaving
    val mode by modeState
    val shifts by shiftsState
    val enabled by enabledState
    val managerState by ms
    var error by errorState
    // Raised before any work. The finally block lowers it on success and failure alike.
    saving = true
    try {
        val edited = plan.copy()
        val days = plan.holidayRules.days
        // USUAL deletes the day's entry and CLOSED stores DayOverride(false). OPEN stores the rows
        // whose index is enabled, together with their edited times.
        val rules = when (mode) {
            DayMode.USUAL -> days - dayKey
            DayMode.CLOSED -> days + (dayKey to DayOverride(false))
            DayMode.OPEN -> {
                // Disabled rows keep their times in the draft but are left out of what is saved.
                val on = shifts.filter { it.index in enabled }
                days + (dayKey to DayOverride(true, on))
            }
        }
        // Overrides for past days are dropped, except the one being edited.
        val today = cal.dayKey(Instant.now())
        // Keys are compared as strings against today's key from cal.dayKey. A past dayKey survives
        // only because of the second test.
        val pruned = rules.filterKeys { it >= today || it == dayKey }
        edited.holidays = plan.holidayRules.copy(days = pruned)

        // Only re-stamp the week if it is already filled, marked early, or currently displayed.
        val week = cal.weekStart(day)
        val weekKey = cal.weekKey(week)
        // This is the negation of the rule above. The grid is empty only when the week is beyond
        // filledThrough, not in earlyWeeks, and not the week whose shifts the manager state
        // currently holds.
        val grid = if (weekKey > (plan.filledThrough ?: "")
            && !(plan.earlyWeeks ?: emptyList()).contains(weekKey)
            && (managerState.shifts.isEmpty() || managerState.weekStart != week)
        ) emptyList() else listOf(week)
        // Receives the edited copy, while the history is built from the unedited plan.
        BusinessSetupService.apply(
            edited, vm.business, grid, eng,
            BusinessSetupService.history(plan),
            false,
            dayKey
        )
        // Runs only after apply returns. If apply throws, the sheet stays open and the draft is
        // kept for another try.
        vm.reloadFromCache()
        vm.loadWeek()
        onClose()
    } catch (e: Exception) {
        // Any exception, including one from the reloads, is turned into a BusinessError for the
        // alert instead of propagating.
        error = SupabaseService.map(e)
    } finally {
        saving = false
    }
}

/** Inline note on one date: the holiday's name and any hand-set override; tapping opens the day plan. */
@Composable
fun DayHolidayNote(
    vm: ManagerViewModel,
    state: ClockState,
    dayKey: String,
    onOpen: () -> Unit
) {
    val cal = vm.cal
    // An unparseable key draws nothing.
    val day = cal.date(dayKey) ?: return
    val entry = JewishHolidays.info(day, cal.zone) ?: JewishHolidays.eve(day, cal.zone)
    val plan = vm.business.shiftPlan
    val manual = plan?.holidayRules?.days?.get(dayKey)
    // Days with neither a holiday entry nor a manual override get no note.
    if (entry == null && manual == null) return

    // Holds at most two parts, the holiday name and then the override state, joined by " · ".
    val parts = buildList {
        entry?.let { add(it.name(state.isEnglish)) }
        manual?.let {
            add(
                if (it.isOpen) state.s("נקבע ידנית: פתוח", "Set by hand: open")
                else state.s("נקבע ידנית: סגור", "Set by hand: closed")
            )
        }
    }

    // Tapping does nothing until a plan exists. The Edit label below follows the same check.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(Palette.fill(0.06f), RoundedCornerShape(12.dp))
            .clickable(enabled = vm.business.shiftPlan != null, onClick = onOpen)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(Icons.Default.Star, null, modifier = Modifier.size(14.dp), tint = Palette.gold)
        Text(
            parts.joinToString(" · "),
            modifier = Modifier.weight(1f),
            color = Palette.ivory.copy(alpha = 0.85f),
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        if (vm.business.shiftPlan != null) {
            Text(
                state.s("עריכה", "Edit"),
                color = Palette.gold,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
