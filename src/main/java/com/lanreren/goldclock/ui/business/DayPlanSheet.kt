package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.DayOverride
import com.lanreren.goldclock.business.model.DayShift
import com.lanreren.goldclock.business.model.JewishHolidays
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.business.supabase.SupabaseService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import java.time.Instant

import kotlinx.coroutines.launch

@Composable
fun DayPlanSheet(
    vm: ManagerViewModel,
    state: ClockState,
    dayKey: String,
    onClose: () -> Unit
) {
    val managerState by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val eng = state.isEnglish
    val cal = vm.cal
    // An unparsable key falls back to now, so the sheet still opens; holiday lookup and layout
    // then use the current instant.
    val day = cal.date(dayKey) ?: Instant.now()
    val plan = vm.business.shiftPlan
    // A holiday on the date is preferred over the eve of one; null when the date is neither.
    val entry = JewishHolidays.info(day, cal.zone) ?: JewishHolidays.eve(day, cal.zone)

    var mode by remember { mutableStateOf(DayMode.USUAL) }
    var shifts by remember { mutableStateOf<List<DayShift>>(emptyList()) }
    var enabled by remember { mutableStateOf<Set<Int>>(emptySet()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<BusinessError?>(null) }

    // Keyed on dayKey alone, so the form is seeded once per date and not reset when the plan
    // changes while the sheet is open.
    LaunchedEffect(dayKey) {
        // With no plan the form keeps its defaults; the sheet body shows the set-up notice
        // instead.
        val plan = plan ?: return@LaunchedEffect
        val override = plan.holidayRules.days[dayKey]
        mode = when {
            override == null -> DayMode.USUAL
            override.isOpen -> DayMode.OPEN
            else -> DayMode.CLOSED
        }
        // Shadows the outer day with the shifts the plan lays out for that date, which already
        // reflect any override stored for dayKey.
        val day = plan.dayShifts(day, cal)
        // One row per shift index from 0 to shiftCount-1, so a shift the day lacks still shows as
        // a row that can be switched on. A missing reference segment falls back to the reference
        // open to extendedClose span.
        val rows = (0 until plan.shiftCount).map { i ->
            val seg = plan.segments(plan.reference).find { it.index == i }
            DayShift(i, seg?.start ?: plan.reference.open, seg?.end ?: plan.reference.extendedClose)
        }
        // Rows the day already has keep that day's times; the rest keep the reference times. With
        // shiftCount 3 and a day holding only shift 1, rows 0 and 2 use reference times and
        // enabled is {1}.
        shifts = rows.map { s -> day.firstOrNull { it.index == s.index } ?: s }
        enabled = day.map { it.index }.toSet()
    }

    // The day's shifts as the plan would lay them out without a hand-set override.
    fun usualLine(plan: ShiftSetupPlan): List<DayShift> {
        // Works on a copy with this date's override removed, so Usual shows what the day would be
        // if the override were cleared, and the live plan is left untouched.
        val copy = plan.copy()
        copy.holidays = plan.holidayRules.copy(days = plan.holidayRules.days - dayKey)
        return copy.dayShifts(day, cal)
    }

    suspend fun save(plan: ShiftSetupPlan) {
        saving = true
        try {
            val edited = plan.copy()
            val days = plan.holidayRules.days
            val rules = when (mode) {
                // Usual removes any override for the date rather than storing one, so later
                // template changes apply to it again.
                DayMode.USUAL -> days - dayKey
                DayMode.CLOSED -> days + (dayKey to DayOverride(false))
                DayMode.OPEN -> {
                    // Only ticked shifts are stored, with the times shown in the rows. If none is
                    // ticked, the override is open with an empty shift list.
                    val on = shifts.filter { it.index in enabled }
                    days + (dayKey to DayOverride(true, on))
                }
            }
            // Overrides for past days are dropped, except the one being edited.
            val today = cal.dayKey(Instant.now())
            // Day keys are compared as strings, so this relies on keys sorting in date order. The
            // edited day is kept even when it lies in the past, so saving an old date still
            // records its override.
            val pruned = rules.filterKeys { it >= today || it == dayKey }
            edited.holidays = plan.holidayRules.copy(days = pruned)

            // Only re-stamp the week if it is already filled, marked early, or currently displayed.
            val week = cal.weekStart(day)
            val weekKey = cal.weekKey(week)
            // Re-stamp only weeks that already have generated shifts: past filledThrough (string
            // compare of week keys, null treated as "" so every key is past it), not an early
            // week, and not the week on screen with shifts loaded. Any one of those puts the week
            // in the grid.
            val grid = if (weekKey > (plan.filledThrough ?: "")
                && !(plan.earlyWeeks ?: emptyList()).contains(weekKey)
                && (managerState.shifts.isEmpty() || managerState.weekStart != week)
            ) emptyList() else listOf(week)
            BusinessSetupService.apply(
                edited, vm.business, grid, eng,
                BusinessSetupService.history(plan),
                false,
                dayKey
            )
            // The cache is reloaded before the week is fetched again, so the week is built from
            // the saved plan. The sheet closes only after both steps finish.
            vm.reloadFromCache()
            vm.loadWeek()
            onClose()
        } catch (e: Exception) {
            error = SupabaseService.map(e)
        } finally {
            saving = false
        }
    }

    val subtitle = cal.dayLabel(dayKey, eng)

    BizSheet(subtitle, onClose) {
        val plan = plan
        if (plan == null) {
            BizInfoRow(
                state.s(
                    "יש להגדיר תחילה את תבנית המשמרות",
                    "Set up the shift template first"
                )
            )
        } else {
            // Recomputed only when the date or plan instance changes, not on every recomposition
            // while switching modes.
            val usual = remember(day, plan) { usualLine(plan) }

            Column(
                modifier = Modifier.fillMaxWidth()
            ) {
                entry?.let { e ->
                    Text(
                        e.name(eng),
                        color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                }

                BizSectionHeader(state.s("יום זה", "This day"))
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Palette.fill(0.08f))
                        .border(1.dp, BizUI.hairline, RoundedCornerShape(10.dp)),
                    horizontalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    listOf(
                        DayMode.USUAL to state.s("רגיל", "Usual"),
                        DayMode.OPEN to state.s("פתוח", "Open"),
                        DayMode.CLOSED to state.s("סגור", "Closed")
                    ).forEach { (m, label) ->
                        val selected = m == mode
                        Box(
                            modifier = Modifier.weight(1f)
                                .clip(RoundedCornerShape(9.dp))
                                .background(if (selected) Palette.fill(0.16f) else Color.Transparent)
                                .clickable { mode = m }
                                .padding(vertical = 7.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                label,
                                color = if (selected) Palette.gold else Palette.soft(0.6f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }

                if (mode == DayMode.USUAL) {
                    usual.sortedBy { it.index }.forEach { row ->
                        Text(
                            "${plan.names(eng).getOrElse(row.index) { "${row.index + 1}" }}  ${ShiftEditorRules.timeString(row.start)} – ${ShiftEditorRules.timeString(row.end)}",
                            color = Palette.soft(0.6f), fontSize = 11.sp
                        )
                    }
                }

                // An empty shifts list means the seeding effect has not run yet, so no rows are
                // drawn.
                if (mode == DayMode.OPEN && shifts.isNotEmpty()) {
                    shifts.sortedBy { it.index }.forEach { row ->
                        val on = row.index in enabled
                        // Used only for the midnight marker. Row times come from shifts, which may
                        // differ from the reference segment.
                        val seg = plan.segments(plan.reference).find { it.index == row.index }
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(Palette.fill(if (on) 0.08f else 0.03f))
                                .padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Box(
                                modifier = Modifier.size(22.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(if (on) Palette.fill(0.16f) else Color.Transparent)
                                    .border(
                                        1.dp,
                                        if (on) Palette.gold.copy(alpha = 0.6f) else BizUI.hairline,
                                        RoundedCornerShape(6.dp)
                                    )
                                    .clickable {
                                        // Toggles membership in enabled. The shift's times stay in
                                        // shifts, so ticking it again restores the same times.
                                        enabled = if (on) enabled - row.index else enabled + row.index
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                if (on) {
                                    Text("✓", color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    "${plan.names(eng).getOrElse(row.index) { "${row.index + 1}" }}${if ((seg?.end ?: 0) > 1440) " →" else ""}",
                                    color = Palette.ivory, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    "${ShiftEditorRules.timeString(row.start)} – ${ShiftEditorRules.timeString(row.end)}",
                                    color = Palette.soft(0.6f), fontSize = 11.sp
                                )
                            }
                        }
                    }
                }

                BizPrimaryButton(state.s("שמור", "Save"), busy = saving, enabled = !saving) {
                    scope.launch { save(plan) }
                }
            }
        }
    }

    BizErrorAlert(error) { error = null }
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
    // Nothing is drawn for an unparsable key.
    val day = cal.date(dayKey) ?: return
    val entry = JewishHolidays.info(day, cal.zone) ?: JewishHolidays.eve(day, cal.zone)
    val plan = vm.business.shiftPlan
    val manual = plan?.holidayRules?.days?.get(dayKey)
    // The note appears only when the date is a holiday or eve, or has a hand-set override.
    if (entry == null && manual == null) return

    val parts = buildList {
        entry?.let { add(it.name(state.isEnglish)) }
        manual?.let {
            add(
                if (it.isOpen) state.s("נקבע ידנית: פתוח", "Set by hand: open")
                else state.s("נקבע ידנית: סגור", "Set by hand: closed")
            )
        }
    }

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
