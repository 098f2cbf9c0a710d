/*
 * Renders the panel where a manager decides how one business day runs, and starts saving that
 * decision. The first card shows what the day would be without an override. A three-way mode
 * picker comes next, and only in OPEN mode an editor appears that lists the draft shifts, each
 * with an on/off toggle and start and end steppers. All editing state (mode, drafts, enabled
 * indices, saving flag, error) belongs to the caller as MutableState holders, so each edit here
 * only replaces a holder's value and the panel recomposes from it. The save button passes the plan
 * and those same holders to saveDayPlan inside the caller's coroutine scope.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DayShift
import com.lanreren.goldclock.business.model.HolidayInfo
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DayPlanSheetContent(
    plan: ShiftSetupPlan?,
    vm: ManagerViewModel,
    dayKey: String,
    state: ClockState,
    ms: State<ManagerState>,
    cal: BusinessCalendar,
    holiday: HolidayInfo?,
    day: Instant,
    en: Boolean,
    onClose: () -> Unit,
    mode: MutableState<DayMode>,
    shifts: MutableState<List<DayShift>>,
    enabled: MutableState<Set<Int>>,
    isSaving: MutableState<Boolean>,
    error: MutableState<BusinessError?>,
    scope: CoroutineScope
) {
    // Without a plan there are no standing shifts, names or head counts to work from, so only the
    // empty state is composed; the mode picker and the save button are never shown in that case.
    if (plan == null) {
        BizEmptyState(
            icon = Icons.Default.EventBusy,
            title = state.s("עוד אין משמרות קבועות", "No standing shifts yet"),
            message = state.s(
                "אחרי שמגדירים משמרות קבועות אפשר לקבוע כל יום בנפרד.",
                "Once the standing shifts are set, every day can be decided on its own."
            )
        )
        return
    }
    // Names are looked up by a shift's plan index, and getOrElse gives an empty title when the
    // list has no entry for that index.
    val names = plan.names(en)
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // 1 · What the day looks like untouched
        Column(
            Modifier
                .fillMaxWidth()
                .appCard(BizUI.corner, highlighted = holiday != null)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The card is highlighted and the holiday's name, in the chosen language, is shown
            // only when holiday info is passed in.
            if (holiday != null) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Default.Star, null, Modifier.size(16.dp), Palette.gold)
                    Text(holiday.name(en), color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(
                state.s("ככה היום נבנה בלי שינוי שלך:", "Without a change from you the day is:"),
                color = Palette.soft(0.55f), fontSize = 12.sp
            )
            // usualLine works out the day from the standing plan and the calendar, with no
            // override applied; an empty result is shown as "Closed", and otherwise each shift
            // gets one row with its name and its start–end time.
            val usual = usualLine(dayKey, day, cal, plan)
            if (usual.isEmpty()) {
                        Text(
                            state.s("סגור", "Closed"),
                            color = Palette.ivory,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
            } else {
                usual.forEach { shift ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    names.getOrElse(shift.index) { "" },
                                    modifier = Modifier.weight(1f),
                                    color = Palette.ivory,
                                    fontSize = 14.sp
                                )
                        LTRText(
                            text = "${ShiftSetupPlan.clock(shift.start)}–${ShiftSetupPlan.clock(shift.end)}",
                            size = 14,
                            weight = FontWeight.SemiBold,
                            color = Palette.goldSoft
                        )
                    }
                }
            }
        }

        // 2 · What happens this day
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BizSectionHeader(state.s("מה עושים ביום הזה?", "WHAT HAPPENS THIS DAY?"))
            // The order of these pairs is the order of the segments. Choosing a segment only
            // writes mode.value, so the shifts and enabled holders keep their contents, and
            // switching back to OPEN shows the earlier edits again.
            val modes = listOf(
                DayMode.USUAL to state.s("כרגיל", "As usual"),
                DayMode.OPEN to state.s("עובדים", "Open"),
                DayMode.CLOSED to state.s("סגור", "Closed")
            )
            BizSegmented(options = modes, selected = mode.value, onSelect = { mode.value = it })
            Text(
                when (mode.value) {
                    DayMode.USUAL -> state.s("לפי השעות הקבועות והחגים.", "By the standing hours and the holidays.")
                    DayMode.OPEN -> state.s("בוחרים אילו משמרות עובדות היום ובאיזו שעה.", "Choose which shifts run today and at what time.")
                    DayMode.CLOSED -> state.s("אין משמרות ביום הזה.", "No shifts on this day.")
                },
                color = Palette.soft(0.5f), fontSize = 12.sp
            )
        }

        // The shift editor is composed only in OPEN mode; in USUAL and CLOSED the drafts stay in
        // their holders but are hidden.
        if (mode.value == DayMode.OPEN) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            BizSectionHeader(
                title = state.s("משמרות היום", "TODAY'S SHIFTS"),
                subtitle = state.s("העובדים בכל משמרת לפי המשמרות הקבועות", "People per shift as in the standing shifts")
            )
                // i is the entry's position in the draft list and is used only to replace that
                // entry, while shift.index is the shift's identity in the plan and drives its
                // name, its head count and its membership in enabled; the two differ whenever the
                // draft list is not in plan order.
                shifts.value.forEachIndexed { i, shift ->
                val index = shift.index
                BizCard {
                        // Turning the toggle on adds the plan index to the enabled set and turning
                        // it off removes it; because it is a set, adding an index twice has no
                        // effect. A shift that is off keeps its edited times in the list.
                        BizPillToggle(
                            on = index in enabled.value,
                            onChange = { on ->
                                        enabled.value =
                                            if (on) enabled.value + index else enabled.value - index
                                },
                                leadingValue = "${plan.people(index)}",
                                title = names.getOrElse(index) { "" }
                            )
                        Spacer(Modifier.height(8.dp))
                        // Each tap copies the list, swaps in a copy of entry i with its start
                        // moved through ShiftSetupPlan.shifted (-15 down, +15 up) and assigns a
                        // new list, so the state holder sees a new value and the panel recomposes.
                        BizStepper(
                            value = ShiftSetupPlan.clock(shift.start),
                            onDecrement = {
                                shifts.value =
                                    shifts.value.toMutableList().apply {
                                        this[i] = shift.copy(
                                            start = ShiftSetupPlan.shifted(shift.start, -15)
                                        )
                                    }
                            },
                            onIncrement = {
                                shifts.value =
                                    shifts.value.toMutableList().apply {
                                        this[i] = shift.copy(
                                            start = ShiftSetupPlan.shifted(shift.start, 15)
                                        )
                                    }
                            },
                            valueColor = Palette.goldSoft
                        )
                        Spacer(Modifier.height(6.dp))
                        // The end time is stepped the same way and independently of the start;
                        // nothing in this editor keeps the end after the start.
                        BizStepper(
                            value = ShiftSetupPlan.clock(shift.end),
                            onDecrement = {
                                shifts.value =
                                    shifts.value.toMutableList().apply {
                                        this[i] = shift.copy(
                                            end = ShiftSetupPlan.shifted(shift.end, -15)
                                        )
                                    }
                            },
                            onIncrement = {
                                shifts.value =
                                    shifts.value.toMutableList().apply {
                                        this[i] = shift.copy(
                                            end = ShiftSetupPlan.shifted(shift.end, 15)
                                        )
                                    }
                            },
                            valueColor = Palette.goldSoft
                        )
                }
            }
        }
        }

        // Warning about shifts that are already published / staffed
        val locked = if (mode.value == DayMode.USUAL) emptyList() else
            (vm.shiftsByDay[dayKey] ?: emptyList()).filter { s ->
                s.status != ShiftStatus.CANCELLED &&
                    (s.status == ShiftStatus.PUBLISHED || s.assignments.isNotEmpty() || s.note.isNotEmpty())
            }
        // In USUAL mode locked is always empty, so no warning is shown. Otherwise it holds the
        // day's existing shifts from vm.shiftsByDay that are not cancelled and are published,
        // staffed or carry a note. Example: one published shift and one cancelled shift give one
        // locked shift and the singular message.
        if (locked.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().appCard(BizUI.corner).padding(12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(Icons.Default.Warning, null, Modifier.size(16.dp), Palette.warn)
                // Exactly one locked shift gets its own sentence, and any larger count is written
                // into the plural sentence; zero never reaches this branch.
                val countStr = if (locked.size == 1)
                    state.s(
                        "ביום הזה יש משמרת אחת שכבר פורסמה או שיש בה עובדים. היא נשארת כמו שהיא, ואפשר לבטל או לערוך אותה מהלוח.",
                        "One shift on this day is already published or staffed. It stays as it is; cancel or edit it from the board."
                    )
                else
                    state.s(
                        "ביום הזה יש ${locked.size} משמרות שכבר פורסמו או שיש בהן עובדים. הן נשארות כמו שהן, ואפשר לבטל או לערוך אותן מהלוח.",
                        "${locked.size} shifts on this day are already published or staffed. They stay as they are; cancel or edit them from the board."
                    )
                Text(
                    countStr,
                    color = Palette.ivory.copy(alpha = 0.8f),
                    fontSize = 12.sp
                )
            }
        }

        // The same isSaving flag drives the busy look and turns the button off. In OPEN mode
        // saving also needs at least one enabled shift, while USUAL and CLOSED can be saved at any
        // time when no save is running.
        BizPrimaryButton(
            text = state.s("שמור את היום", "Save the day"),
            icon = Icons.Default.Check,
            busy = isSaving.value,
            enabled = !isSaving.value && (mode.value != DayMode.OPEN || enabled.value.isNotEmpty()),
            onClick = {
                scope.launch {
                    // The save runs in the caller's scope and gets the same state holders this
                    // panel reads, so any value it writes to them, such as the saving flag or an
                    // error, shows up here on the next recomposition.
                    saveDayPlan(plan, dayKey, cal, day, vm, en, onClose, isSaving, mode, shifts, enabled, ms, error)
                }
            }
        )
    }
}
