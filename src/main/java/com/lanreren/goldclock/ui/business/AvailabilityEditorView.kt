package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import java.time.Instant

import kotlinx.coroutines.launch

/**
 * The constraints tab: for the week shown, each day is marked free, preferred or unavailable, plus
 * how many shifts I want. Edits stay a local draft until saved.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AvailabilityEditorView(vm: EmployeeViewModel, state: ClockState) {
    val es by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val en = state.isEnglish
    val cal = vm.cal
    val weekKey = vm.weekKey
    val draft = vm.availabilityDraft(weekKey)
    val addingRange = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, state.s("שבוע קודם", "Previous week"), Modifier.clickable { vm.moveWeek(-1) }, tint = Palette.gold)
            Text(cal.dayLabel(es.weekStart, en), Modifier.weight(1f).padding(horizontal = 8.dp), color = Palette.ivory,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, state.s("שבוע הבא", "Next week"), Modifier.clickable { vm.moveWeek(1) }, tint = Palette.gold)
        }
        es.schedule?.constraintsDeadline?.let { deadline ->
            BizCard { AvailabilityStatusContent(deadline.isBefore(Instant.now()), state, cal, deadline, en)(this) }
        }
        if (draft == null) {
            BizEmptyState(Icons.Default.Check, state.s("אין מה לערוך", "Nothing to edit"),
                state.s("התחבר/י כדי להגיש אילוצים.", "Sign in to submit constraints."))
            return@Column
        }
        BizSectionHeader(state.s("הימים שלי", "MY DAYS"))
        BizCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                cal.days(es.weekStart).forEach { day ->
                    val key = cal.dayKey(day)
                    val off = key in draft.unavailableDayKeys
                    val preferred = key in draft.preferredDayKeys
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(cal.dayLabel(day, en), Modifier.weight(1f), color = Palette.ivory, fontSize = 14.sp)
                        // A day is either preferred or unavailable; picking one clears the other,
                        // and picking the marked one again clears it.
                        Box(Modifier.clickable { mutate(vm) { mark(key, preferred = !preferred, off = false) } }) {
                            BizChip(state.s("מעדיף/ה", "Prefer"), Palette.ok, preferred)
                        }
                        Box(Modifier.clickable { mutate(vm) { mark(key, preferred = false, off = !off) } }) {
                            BizChip(state.s("לא יכול/ה", "Can't"), Palette.red, off)
                        }
                    }
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TeamAvailabilityChips(draft, cal, null, en)
        }
        BizSecondaryButton(state.s("הוספת שעות שאני לא יכול/ה", "Add hours I can't work"), Icons.Default.Add) { addingRange.value = true }
        BizCard { with(AvailabilityEditorShiftsContent(draft, vm, state)) { invoke() } }
        BizPrimaryButton(state.s("שמור אילוצים", "Save constraints"), Icons.Default.Save, es.isBusy,
            vm.hasUnsavedAvailability(weekKey)) {
            scope.launch { saveAvailabilityDraft(vm, draft) }
        }
    }
    if (addingRange.value) AddRangeSheet(cal.days(es.weekStart), cal, state, { range ->
        mutate(vm) { copy(unavailableRanges = (unavailableRanges + range).sortedBy { it.start }) }
    }) { addingRange.value = false }
    BizErrorAlert(es.error) { vm.clearError() }
}

/** Applies [change] to this week's availability draft; the draft stays local until saved. */
internal fun mutate(vm: EmployeeViewModel, change: Availability.() -> Availability) {
    val draft = vm.availabilityDraft(vm.weekKey) ?: return
    vm.setAvailabilityDraft(draft.change())
}

private fun Availability.mark(dayKey: String, preferred: Boolean, off: Boolean): Availability = copy(
    preferredDayKeys = (preferredDayKeys - dayKey).let { if (preferred) (it + dayKey).sorted() else it },
    unavailableDayKeys = (unavailableDayKeys - dayKey).let { if (off) (it + dayKey).sorted() else it },
)
