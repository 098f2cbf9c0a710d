package com.lanreren.goldclock.ui.business

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant

/**
 * Content of the pull-to-close column in [WeekPlannerView].
 */
internal class WeekPlannerColumnContent(
    private val vm: ManagerViewModel,
    private val state: ClockState,
    private val onMember: (String) -> Unit,
    private val managerState: State<ManagerState>,
    private val en: Boolean,
    private val menu: MutableState<Boolean>,
    private val hasPlan: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val sheet: MutableState<PlannerSheet?>,
    private val confirmCopy: MutableState<Boolean>,
    private val confirmPublish: MutableState<Boolean>,
    private val shiftMenu: MutableState<Shift?>,
    private val toDelete: MutableState<Shift?>,
    private val toCancel: MutableState<Shift?>,
    private val coverage: Coverage,
    private val showIdle: MutableState<Boolean>,
) {
    /**
     * combinedClickable on the shift cards needs the experimental foundation opt-in.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 4.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The working-now strip only makes sense for the week containing today, so the shown
            // week's start is compared with the start of the week around the current instant,
            // using the same calendar.
            val isCurrentWeek = managerState.value.weekStart == vm.cal.weekStart(Instant.now())
            if (isCurrentWeek) WorkingNowStrip(vm, state, onMember)
            // Week heading card.
            BizCard {
                WeekPlannerBizCardContent(
                    vm = vm,
                    state = state,
                    en = en,
                    managerState = managerState,
                    menu = menu,
                    hasPlan = hasPlan,
                    scope = scope,
                    ctx = ctx,
                    sheet = sheet,
                    confirmCopy = confirmCopy,
                    confirmPublish = confirmPublish,
                )
            }
            // Week board.
            ManagerWeekBoardView(vm, state,
                onAssign = { shift -> sheet.value = PlannerSheet.Assign(shift.id) },
                onEditDay = { key -> sheet.value = PlannerSheet.Editor(null, key) })

            if (managerState.value.shifts.isEmpty()) {
                // Empty week: give an obvious call to action — fill it from the standing shifts
                // (if a plan is set) or start a shift by hand — plus one-tap templates / repeat.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (hasPlan) {
                        BizPrimaryButton(
                            text = state.s("מלא לפי המשמרות הקבועות", "Fill from the standing shifts"),
                            icon = Icons.Default.AutoAwesome,
                            busy = managerState.value.isFilling,
                            enabled = !managerState.value.isFilling && vm.business.isActive(),
                            onClick = { scope.launch { vm.fillFromStandingShifts() } },
                        )
                    } else {
                        BizPrimaryButton(
                            text = state.s("הוסף משמרת", "Add shift"),
                            icon = Icons.Default.Add,
                            onClick = { sheet.value = PlannerSheet.Editor(null, managerState.value.selectedDayKey) },
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With a plan set, the primary button becomes "fill", so manual adding
                        // moves into this row; without a plan, the primary button already adds and
                        // this row holds only template and copy.
                        if (hasPlan) {
                            BizSecondaryButton(
                                text = state.s("הוסף", "Add"), icon = Icons.Default.Add, true,
                                onClick = { sheet.value = PlannerSheet.Editor(null, managerState.value.selectedDayKey) },
                                modifier = Modifier.weight(1f))
                        }
                        BizSecondaryButton(
                            text = state.s("מתבנית", "From template"), icon = Icons.Default.FilterNone, true,
                            onClick = { sheet.value = PlannerSheet.Templates },
                            modifier = Modifier.weight(1f))
                        // Copying last week only raises a confirmation flag; the copy itself runs
                        // once that confirmation is accepted.
                        BizSecondaryButton(
                            text = state.s("העתק שבוע קודם", "Copy last week"), icon = Icons.Default.ContentCopy, true,
                            onClick = { confirmCopy.value = true },
                            modifier = Modifier.weight(1f))
                    }
                }
            } else {
                // Filled week: the selected day's shifts as cards (long-press for quick actions).
                managerState.value.selectedDayKey?.let { selectedKey ->
                    val dayShifts = vm.shiftsByDay[selectedKey] ?: emptyList()
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(
                            modifier = Modifier.padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                vm.cal.dayLabel(selectedKey, en),
                                color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            )
                            // The count is shown only when there are shifts, so an empty day shows
                            // no " · 0".
                            if (dayShifts.isNotEmpty()) Text(
                                " · ${dayShifts.size}",
                                color = Palette.soft(0.4f), fontSize = 12.sp,
                            )
                            Spacer(Modifier.weight(1f))
                            // Open this day's plan when the business has a shift plan.
                            if (vm.business.shiftPlan != null) {
                                Icon(
                                Icons.Default.CalendarMonth,
                                state.s("עריכת היום", "Edit the day"),
                                Modifier.padding(end = 12.dp).size(22.dp)
                                    .clickable { sheet.value = PlannerSheet.DayPlan(selectedKey) }, tint = Palette.gold)
                            }
                            // This add icon has no content description, unlike the day-plan icon
                            // beside it.
                            Icon(
                                Icons.Default.AddCircleOutline,
                                null,
                                Modifier.size(22.dp)
                                    .clickable { sheet.value = PlannerSheet.Editor(null, selectedKey) },
                                tint = Palette.gold,
                            )
                        }
                        // Holiday note for the selected day; opens the day's plan.
                        DayHolidayNote(vm, state, selectedKey) { sheet.value = PlannerSheet.DayPlan(selectedKey) }
                        if (dayShifts.isEmpty()) Text(
                            state.s("אין משמרות ביום הזה", "No shifts on this day"),
                            Modifier.fillMaxWidth().padding(vertical = 10.dp),
                            color = Palette.soft(0.4f), fontSize = 12.sp, textAlign = TextAlign.Center,
                        )
                        dayShifts.forEach { shift ->
                            Box(
                                Modifier.combinedClickable(
                                    onClick = { sheet.value = PlannerSheet.Assign(shift.id) },
                                    onLongClick = { shiftMenu.value = shift },
                                ),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                ShiftCard(shift, vm.business, vm::name)
                                // The menu for every card is keyed on one shared shiftMenu value,
                                // so at most one card's menu is open; matching by id rather than
                                // by object keeps it open after the shift list is re-emitted with
                                // new instances.
                                DropdownMenu(
                                    expanded = shiftMenu.value?.id == shift.id,
                                    onDismissRequest = { shiftMenu.value = null },
                                ) {
                                    ShiftMenuContent(shift, state, shiftMenu, sheet, toDelete, toCancel)
                                }
                            }
                        }
                    }
                }
            }

            // Coverage insights, only when the week has shifts.
            if (managerState.value.shifts.isNotEmpty()) {
                // Coverage is computed outside and passed in, so this card only displays it and
                // toggles idle visibility.
                BizCard { WeekPlannerSummaryContent(coverage, state, showIdle, vm) }
            }
        }
    }
}
