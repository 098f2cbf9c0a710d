/*
 * Builds the manager's week planner in Compose: a week switcher, a header card with the publish
 * state and actions, a seven-day board, then either the selected day's shift cards or an
 * empty-week call to action, and a coverage summary. Every piece of UI state (which sheet is open,
 * which confirmation shows, which shift's menu is expanded) lives in MutableState holders made in
 * WeekPlannerView. These are passed down through the two content classes, which mostly set them.
 * After the column, WeekPlannerView reads them back to show the matching sheet or BizConfirm
 * dialog. Data comes from the view model's state flow collected as State. Changes go through
 * suspend view-model calls launched on a remembered coroutine scope.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.appChip
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * ColumnScope content of the week planner's top card: status chips, the overflow
 * menu, the schedule note and constraints deadline, and the publish / add buttons.
 */
internal class WeekPlannerBizCardContent(
    private val model: ManagerViewModel,
    private val state: ClockState,
    private val en: Boolean,
    private val msState: androidx.compose.runtime.State<ManagerState>,
    private val menu: MutableState<Boolean>,
    private val hasPlan: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val sheet: MutableState<PlannerSheet?>,
    private val confirmCopy: MutableState<Boolean>,
    private val confirmPublish: MutableState<Boolean>,
) {

    /**
     * Declared as a ColumnScope member extension, so it can only be called where an instance of
     * this class (brought in with `with`) and a ColumnScope receiver are both in scope, as inside
     * the BizCard lambda of WeekPlannerColumnContent.
     */
    @Composable
    fun ColumnScope.Content() {
        // Three stacked parts, 12dp apart: the status row with the overflow menu, the optional
        // note and deadline, and the action buttons.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Published weeks get a green chip with the publish count appended only above one.
                // For example, publishCount 3 reads "Published ×3", while a count of 1, or a null
                // schedule (treated as 0), reads plain "Published".
                if (model.isPublished) {
                    val s = state.s("פורסם", "Published")
                    val schedule = msState.value.schedule
                    val pc = schedule?.publishCount ?: 0
                    BizChip(text = s + (if (pc > 1) " ×$pc" else ""), tint = Palette.ok, true, icon = Icons.Default.Check)
                    // A second bronze chip counts drafts, and only when there is at least one;
                    // bizCount picks the singular or plural wording for the language.
                    if (model.draftCount > 0)
                        BizChip(
                            text = bizCount(model.draftCount, "טיוטה אחת", "טיוטות", "draft", "drafts", en),
                            tint = Palette.bronze,
                        )
                } else {
                    // Unpublished weeks show only this warning chip, so the draft count chip never
                    // appears before the first publish.
                    BizChip(
                        text = state.s("טיוטה — העובדים לא רואים", "Draft — staff can't see it"),
                        tint = Palette.bronze,
                        icon = Icons.Default.VisibilityOff,
                    )
                }
                // The weighted spacer takes all free width, pushing the overflow icon to the far
                // end of the row.
                Spacer(Modifier.weight(1f))
                // The Box holds both the icon and the DropdownMenu so the menu is anchored to the
                // icon's position.
                Box {
                    // Modifier order matters: size then clip makes the 34dp touch target and its
                    // ripple circular, and padding after clickable shrinks only the drawn icon,
                    // not the tappable area.
                    Icon(
                        Icons.Default.MoreHoriz, state.s("עוד", "More"), tint = Palette.gold,
                        modifier = Modifier
                            .size(34.dp).clip(CircleShape)
                            .clickable { menu.value = true }
                            .padding(6.dp),
                    )
                    // Expansion is driven by the shared menu flag and cleared on dismiss. The same
                    // flag, with sheet and confirmCopy, is handed to WeekPlannerMenuContent along
                    // with the other inputs it needs.
                    DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                        WeekPlannerMenuContent(msState, hasPlan, scope, model, en, ctx, state, menu, sheet, confirmCopy)
                    }
                }
            }
            // With no schedule for the week, neither the note nor the deadline row is shown; an
            // empty note is skipped on its own.
            val schedule = msState.value.schedule
            if (schedule != null) {
                if (schedule.note.isNotEmpty())
                    Text(schedule.note, color = Palette.ivory.copy(alpha = 0.75f), fontSize = 13.sp)
                // The deadline row appears only when a deadline is set, showing the calendar's day
                // label and time for that instant.
                val dl = schedule.constraintsDeadline
                if (dl != null)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Schedule, null, tint = Palette.gold, modifier = Modifier.size(12.dp))
                        Text(state.s("אילוצים עד", "Constraints by"), color = Palette.ivory.copy(alpha = 0.6f), fontSize = 12.sp)
                        LTRText(model.cal.dayLabel(dl, en) + " " + model.cal.timeString(dl), 12, FontWeight.SemiBold, Palette.ivory.copy(alpha = 0.8f))
                    }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Three cases: published with drafts gives "Publish changes", published with no
                // drafts gives "Re-publish", and never published gives "Publish schedule".
                val label =
                    if (model.isPublished)
                        if (model.draftCount > 0) state.s("פרסם שינויים", "Publish changes")
                        else state.s("פרסם שוב", "Re-publish")
                    else state.s("פרסם לוח", "Publish schedule")
                // Enabled only when the week has at least one shift and the business is active.
                // The tap just raises confirmPublish; the publish itself runs from the BizConfirm
                // in WeekPlannerView.
                BizPrimaryButton(
                    text = label,
                    icon = Icons.Default.Send,
                    busy = msState.value.isBusy,
                    enabled = msState.value.shifts.isNotEmpty() && model.business.isActive,
                    isNavy = true,
                    modifier = Modifier.weight(1f),
                    onClick = { confirmPublish.value = true },
                )
                // Opens the editor with no shift and the currently selected day key, which may be
                // null if no day is selected.
                BizSecondaryButton(
                    text = state.s("הוסף", "Add"),
                    icon = Icons.Default.Add,
                    true,
                    modifier = Modifier.width(110.dp),
                ) { sheet.value = PlannerSheet.Editor(null, msState.value.selectedDayKey) }
            }
        }
    }
}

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
     * The opt-in covers combinedClickable, used below to give each shift card both a tap and a
     * long-press action.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Content() {
        // Horizontal insets frame the content; the 40dp bottom padding leaves room under the last
        // card when scrolled to the end.
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 4.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The working-now strip shows only while viewing the current week. It compares the
            // stored week start with the calendar's week start of the present instant, so both
            // must come from the same calendar to match.
            val isCurrentWeek = managerState.value.weekStart == vm.cal.weekStart(Instant.now())
            if (isCurrentWeek) WorkingNowStrip(vm, state, onMember)
            // Week heading card.
            BizCard {
                // A fresh header-content object is built on each recomposition. It keeps no state
                // of its own, since everything it changes lives in the holders passed in, so
                // rebuilding it loses nothing.
                with(WeekPlannerBizCardContent(
                    vm,
                    state,
                    en,
                    managerState,
                    menu,
                    hasPlan,
                    scope,
                    ctx,
                    sheet,
                    confirmCopy,
                    confirmPublish,
                )) { Content() }
            }
            // Week board.
            ManagerWeekBoardView(vm, state,
                onAssign = { shift -> sheet.value = PlannerSheet.Assign(shift.id) },
                onEditDay = { key -> sheet.value = PlannerSheet.Editor(null, key) })

            if (managerState.value.shifts.isEmpty()) {
                // Empty week: give an obvious call to action — fill it from the standing shifts
                // (if a plan is set) or start a shift by hand — plus one-tap templates / repeat.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // With a shift plan, the main action fills the week from it. The button is
                    // disabled while a fill runs or the business is inactive, which stops repeated
                    // taps from launching overlapping fills.
                    if (hasPlan) {
                        BizPrimaryButton(
                            text = state.s("מלא לפי המשמרות הקבועות", "Fill from the standing shifts"),
                            icon = Icons.Default.AutoAwesome,
                            busy = managerState.value.isFilling,
                            enabled = !managerState.value.isFilling && vm.business.isActive,
                            onClick = { scope.launch { vm.fillWeekFromStandingShifts() } },
                        )
                    } else {
                        // Without a plan, adding a shift by hand becomes the primary action. The
                        // secondary Add button below appears only in the plan case, so Add never
                        // shows twice.
                        BizPrimaryButton(
                            text = state.s("הוסף משמרת", "Add shift"),
                            icon = Icons.Default.Add,
                            onClick = { sheet.value = PlannerSheet.Editor(null, managerState.value.selectedDayKey) },
                        )
                    }
                    // Secondary actions share the row width equally through weight(1f): two
                    // buttons without a plan, three with one.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (hasPlan) {
                            BizSecondaryButton(
                                text = state.s("הוסף", "Add"), icon = Icons.Default.Add, true,
                                onClick = { sheet.value = PlannerSheet.Editor(null, managerState.value.selectedDayKey) },
                                modifier = Modifier.weight(1f))
                        }
                        // Picking templates opens the Templates sheet, while copying only raises
                        // the confirmation flag; the copy itself runs after the user confirms in
                        // WeekPlannerView.
                        BizSecondaryButton(
                            text = state.s("מתבנית", "From template"), icon = Icons.Default.FilterNone, true,
                            onClick = { sheet.value = PlannerSheet.Templates },
                            modifier = Modifier.weight(1f))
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
                    // Day section: a header row, an optional holiday note, then either an empty
                    // message or one card per shift. It is drawn only when a day is selected.
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(
                            modifier = Modifier.padding(horizontal = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The header names the selected day, and a count suffix follows when
                            // it has shifts, e.g. " · 3".
                            Text(
                                vm.cal.dayLabel(selectedKey, en),
                                color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            )
                            if (dayShifts.isNotEmpty()) Text(
                                " · ${dayShifts.size}",
                                color = Palette.soft(0.4f), fontSize = 12.sp,
                            )
                            Spacer(Modifier.weight(1f))
                            // Open this day's plan when the business has a shift plan.
                            if (vm.business.shiftPlan != null) {
                                // The day-plan shortcut appears only when the business has a shift
                                // plan; it opens the DayPlan sheet for this day.
                                Icon(
                                Icons.Default.CalendarMonth,
                                state.s("עריכת היום", "Edit the day"),
                                Modifier.padding(end = 12.dp).size(22.dp)
                                    .clickable { sheet.value = PlannerSheet.DayPlan(selectedKey) }, tint = Palette.gold)
                            }
                            // The add icon opens the editor for a new shift on the selected day,
                            // so unlike the header Add button the day key here is never null.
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
                        // The week has shifts but this day has none, so the message replaces the
                        // card list.
                        if (dayShifts.isEmpty()) Text(
                            state.s("אין משמרות ביום הזה", "No shifts on this day"),
                            Modifier.fillMaxWidth().padding(vertical = 10.dp),
                            color = Palette.soft(0.4f), fontSize = 12.sp, textAlign = TextAlign.Center,
                        )
                        // A tap opens assignment for the shift by id, and a long press stores the
                        // shift in shiftMenu. Each card's menu is expanded only when the stored
                        // shift's id matches its own, so at most one card's menu is open at a
                        // time.
                        dayShifts.forEach { shift ->
                            Box(
                                Modifier.combinedClickable(
                                    onClick = { sheet.value = PlannerSheet.Assign(shift.id) },
                                    onLongClick = { shiftMenu.value = shift },
                                ),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                // The view model's name lookup is passed as a function reference
                                // so the card can resolve member names itself.
                                ShiftCard(shift, vm.business, vm::name)
                                DropdownMenu(
                                    expanded = shiftMenu.value?.id == shift.id,
                                    onDismissRequest = { shiftMenu.value = null },
                                ) {
                                    // ShiftMenuContent returns a function value, which is invoked
                                    // here with the menu's own scope as its argument. The
                                    // shift-holding states it receives are the ones
                                    // WeekPlannerView watches for the cancel and delete
                                    // confirmations.
                                    ShiftMenuContent(shift, state, shiftMenu, sheet, toDelete, toCancel)(this)
                                }
                            }
                        }
                    }
                }
            }

            // Coverage insights, only when the week has shifts.
            if (managerState.value.shifts.isNotEmpty()) {
                // The summary card only makes sense when there are shifts to measure, so an empty
                // week skips it.
                BizCard { WeekPlannerSummaryContent(coverage, state, showIdle, vm) }
            }
        }
    }
}

/**
 * Two independent selections, template ids and day keys, multiply into the number of shifts to
 * create. For example, two templates on three days give total 6, and the Add button stays disabled
 * while either set is empty.
 */
@Composable
private fun TemplatePickerSheet(vm: ManagerViewModel, state: ClockState, onClose: () -> Unit) {
    // Selections are kept as immutable sets replaced on every toggle, so each change is a new
    // value and recomposes the sheet.
    val ui by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val english = state.isEnglish
    var selected by remember { mutableStateOf(setOf<String>()) }
    var days by remember { mutableStateOf(setOf<String>()) }
    val picked = ui.templates.filter { it.id in selected }
    val total = days.size * picked.size

    // Keyed on Unit, this runs once when the sheet enters composition. If no templates are loaded
    // yet, it fetches them, swallows any failure through runCatching, and reloads the view-model
    // state from cache either way.
    LaunchedEffect(Unit) {
        if (ui.templates.isEmpty()) {
            runCatching { ScheduleService.loadTemplates(vm.business) }
            vm.reloadFromCache()
        }
    }

    BizSheet(state.s("הוסף מתבנית", "Add from template"), onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // An empty list shows a hint instead of the picker and the Add button.
            if (ui.templates.isEmpty()) {
                BizEmptyState(
                    icon = Icons.Filled.FilterNone,
                    title = state.s("אין תבניות עדיין", "No templates yet"),
                    message = state.s("צור תבניות במסך \"עוד → תבניות משמרת\".", "Create templates under More → Shift templates."),
                )
            } else {
                BizSectionHeader(state.s("תבניות", "TEMPLATES"), state.s("אפשר לבחור כמה — למשל בוקר + ערב", "Pick one or more — e.g. morning + evening"))
                ui.templates.forEach { t ->
                    val isOn = t.id in selected
                    // A tap toggles the template in or out of the selection; BizCard's first
                    // argument follows the same on/off flag.
                    BizCard(isOn, modifier = Modifier.clickable { selected = if (isOn) selected - t.id else selected + t.id }) {
                        Text(t.name)
                    }
                }

                // Day chips show only once a template is picked. Clearing every template hides
                // them but keeps the chosen days, which come back when a template is picked again.
                if (selected.isNotEmpty()) {
                    BizSectionHeader(state.s("באילו ימים?", "WHICH DAYS?"))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // One chip per day of the shown week, keyed by the calendar's day key. The
                        // lower line shows the first two characters of the calendar's short date.
                        vm.cal.days(ui.weekStart).forEach { d ->
                            val key = vm.cal.dayKey(d)
                            val isOn = key in days
                            Column(
                                Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                    .background(if (isOn) Palette.gold else Palette.fill(0.05f))
                                    .clickable { days = if (isOn) days - key else days + key }
                                    .padding(vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Text(vm.cal.weekdayName(d, english, true), color = if (isOn) Palette.ink else Palette.ivory, fontSize = 10.sp, maxLines = 1)
                                LTRText(vm.cal.shortDate(d).take(2), 14, FontWeight.SemiBold, if (isOn) Palette.ink else Palette.ivory)
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // "Whole week" replaces the day set with every key of the week, and
                        // "Clear" empties it.
                        BizSecondaryButton(state.s("כל השבוע", "Whole week"), compact = true, modifier = Modifier.weight(1f)) {
                            days = vm.cal.dayKeys(ui.weekStart).toSet()
                        }
                        BizSecondaryButton(state.s("נקה", "Clear"), compact = true, modifier = Modifier.weight(1f)) {
                            days = emptySet()
                        }
                    }
                }

                // The label counts the shifts about to be created, using the same days × templates
                // total that gates the button.
                BizPrimaryButton(
                    text = state.s("הוסף ", "Add ") + bizCount(total, "משמרת אחת", "משמרות", "shift", "shifts", english),
                    icon = Icons.Filled.Add,
                    busy = ui.isBusy,
                    enabled = total > 0,
                ) {
                    // Days are re-ordered by their place in the week instead of set order, and
                    // templates by start minute and then name. This way applyTemplates receives
                    // both in calendar order whatever order they were tapped in.
                    val wk = vm.cal.dayKeys(ui.weekStart)
                    val ordered = wk.filter { it in days }
                    val sortedTemplates = picked.sortedWith(compareBy({ it.startMinuteOfDay }, { it.name }))
                    // The sheet closes once applyTemplates returns; errors surface through the
                    // alert below.
                    scope.launch {
                        vm.applyTemplates(sortedTemplates, ordered)
                        onClose()
                    }
                }
            }
        }
    }
    // The alert sits outside the sheet content and shows whenever the state holds an error;
    // dismissing clears it in the view model.
    BizErrorAlert(ui.error, onDismiss = { vm.clearError() })
}

/**
 * Edits the week's note to staff and its optional constraints deadline. Field values are seeded
 * once from the current schedule through remember, so later changes to the schedule do not
 * overwrite what the user is typing.
 */
@Composable
private fun ScheduleNoteSheet(vm: ManagerViewModel, state: ClockState, onClose: () -> Unit) {
    val ui by vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val schedule = ui.schedule
    val existingDeadline = schedule?.constraintsDeadline
    var note by remember { mutableStateOf(schedule?.note ?: "") }
    var enabled by remember { mutableStateOf(existingDeadline != null) }
    // With no saved deadline, the day defaults to three days before the week starts and the time
    // to 20 * 60 = 1200 minutes after midnight.
    val defaultInstant = existingDeadline ?: vm.cal.addingDays(-3, ui.weekStart)
    // Day and time are kept as State objects, not only as delegates, because they are handed to
    // ScheduleNoteSheetContent. The local day and time variables read the same holders, so Save
    // sees changes made there.
    val dayState = remember { mutableStateOf(vm.cal.dayKey(defaultInstant)) }
    var day by dayState
    val timeState = remember { mutableStateOf(if (existingDeadline != null) vm.cal.minuteOfDay(existingDeadline) else 20 * 60) }
    var time by timeState

    BizSheet(state.s("הערה לעובדים", "Note to staff"), onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(state.s("הערה שמוצגת מעל הלוח", "Shown above the schedule"), color = Palette.ivory.copy(alpha = 0.8f), fontSize = 14.sp)
                PlainField(
                    value = note,
                    onValueChange = { note = it.take(200) },
                    placeholder = "",
                    modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp)
                        .appChip(BizUI.corner).padding(12.dp),
                    singleLine = false,
                )
            }
            // The toggle only controls whether a deadline is saved; turning it off keeps the
            // chosen day and time in memory.
            BizToggleRow(state.s("דדליין להגשת אילוצים", "Constraints deadline"), state.s("העובדים מקבלים תזכורת יום לפני", "Staff get a reminder a day before"), enabled) { enabled = it }
            if (enabled) {
                BizCard {
                    // The deadline picker is shown only while the toggle is on and edits the
                    // shared day and time holders.
                    with(ScheduleNoteSheetContent(vm, state, vm.state.collectAsState(), dayState, timeState)) { BizCard() }
                }
            }
            BizPrimaryButton(state.s("שמור", "Save"), Icons.Filled.Check, busy = ui.isBusy) {
                // A disabled toggle saves a null deadline. Otherwise the calendar builds an
                // instant from the day key and the minute of day.
                val deadline = if (enabled) vm.cal.date(day, time) else null
                scope.launch {
                    vm.updateScheduleNote(note, deadline)
                    onClose()
                }
            }
        }
    }
    BizErrorAlert(ui.error, onDismiss = { vm.clearError() })
}

/** The sheet the planner shows over the week. */
sealed class PlannerSheet {
    /**
     * Every caller in this file passes a null shift with the day key to start from, which may
     * itself be null.
     */
    data class Editor(val shift: Shift?, val dayKey: String?) : PlannerSheet()
    /**
     * Holds only the shift id, so the assignment sheet looks up the shift itself.
     */
    data class Assign(val shiftID: String) : PlannerSheet()
    /**
     * Templates and Note carry no data, so each is a single object instance.
     */
    object Templates : PlannerSheet()
    object Note : PlannerSheet()
    data class DayPlan(val dayKey: String) : PlannerSheet()
}

/**
 * The PLANNER tab: a week switcher over [WeekPlannerColumnContent], the sheet it opens and the
 * publish, copy, cancel and delete confirmations.
 */
@Composable
fun WeekPlannerView(vm: ManagerViewModel, state: ClockState, onOpenMember: (String) -> Unit, onWeekSheetChanged: (Boolean) -> Unit) {
    // All sheet and confirmation flags are remembered here and shared with the column below, which
    // sets them; this function reads them after the column to decide what to show.
    val ms = vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val sheet = remember { mutableStateOf<PlannerSheet?>(null) }
    val confirmCopy = remember { mutableStateOf(false) }
    val confirmPublish = remember { mutableStateOf(false) }
    val toDelete = remember { mutableStateOf<Shift?>(null) }
    val toCancel = remember { mutableStateOf<Shift?>(null) }
    // Reports to the parent whether any sheet is open, each time the sheet value changes.
    LaunchedEffect(sheet.value) { onWeekSheetChanged(sheet.value != null) }
    // Reports false when the planner leaves composition, so the parent does not stay in sheet mode
    // after the tab changes.
    DisposableEffect(Unit) { onDispose { onWeekSheetChanged(false) } }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, state.s("שבוע קודם", "Previous week"),
                Modifier.size(28.dp).clickable { vm.moveWeek(-1) }, tint = Palette.gold)
            // Arrows move one week back or forward, and tapping the week label jumps to the week
            // containing the present instant.
            Text(vm.cal.weekLabel(ms.value.weekStart), Modifier.weight(1f).clickable { vm.goToWeek(vm.cal.weekStart(Instant.now())) },
                color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, state.s("שבוע הבא", "Next week"),
                Modifier.size(28.dp).clickable { vm.moveWeek(1) }, tint = Palette.gold)
        }
        // The overflow-menu flag, the long-pressed shift and the show-idle toggle are remembered
        // inline at this call site, because only the column reads them.
        WeekPlannerColumnContent(
            vm, state, onOpenMember, ms, state.isEnglish, remember { mutableStateOf(false) }, vm.business.shiftPlan != null,
            scope, LocalContext.current, sheet, confirmCopy, confirmPublish, remember { mutableStateOf<Shift?>(null) },
            toDelete, toCancel, vm.coverage, remember { mutableStateOf(false) },
        ).Content()
    }
    // Every sheet gets the same close action, which clears the sheet state and removes the sheet
    // from composition.
    val close = { sheet.value = null }
    // Exhaustive over the sealed sheet types plus null, so adding a new PlannerSheet type requires
    // a branch here.
    when (val current = sheet.value) {
        is PlannerSheet.Editor -> ShiftEditorSheet(vm, state, current.shift, current.dayKey, close)
        is PlannerSheet.Assign -> ShiftAssignmentSheet(vm, state, current.shiftID, close)
        PlannerSheet.Templates -> TemplatePickerSheet(vm, state, close)
        PlannerSheet.Note -> ScheduleNoteSheet(vm, state, close)
        is PlannerSheet.DayPlan -> DayPlanSheet(vm, state, current.dayKey, close)
        null -> Unit
    }
    // The wording follows whether the week is already published. Confirming launches the publish,
    // and dismissing clears the flag that the header's publish button set.
    if (confirmPublish.value) BizConfirm(
        title = if (vm.isPublished) state.s("לפרסם את השינויים?", "Publish the changes?") else state.s("לפרסם את הלוח?", "Publish the schedule?"),
        message = if (vm.isPublished) state.s("העובדים יקבלו התראה שהלוח עודכן.", "Staff get a push that the schedule was updated.")
        else state.s("העובדים יקבלו התראה שהלוח פורסם.", "Staff get a push that the schedule is published."),
        confirmLabel = state.s("פרסם", "Publish"),
        destructive = false,
        onConfirm = { scope.launch { vm.publish() } },
        onDismiss = { confirmPublish.value = false },
    )
    // Copying last week is only reachable through this confirmation, which the empty-week button
    // and possibly the overflow menu raise through confirmCopy.
    if (confirmCopy.value) BizConfirm(
        title = state.s("להעתיק את השבוע הקודם?", "Copy last week?"),
        message = state.s("המשמרות של השבוע הקודם יועתקו כטיוטות בלי שיבוצים.", "Last week's shifts are copied as drafts without assignments."),
        confirmLabel = state.s("העתק", "Copy"),
        destructive = false,
        onConfirm = { scope.launch { vm.copyLastWeek() } },
        onDismiss = { confirmCopy.value = false },
    )
    // Cancel and delete are driven by a held shift rather than a boolean, so the confirmed action
    // knows which shift to act on; clearing the holder hides the dialog.
    toCancel.value?.let { shift ->
        BizConfirm(
            title = state.s("לבטל את המשמרת?", "Cancel this shift?"),
            message = state.s("המשמרת תישאר בלוח כ\"בוטלה\".", "The shift stays on the schedule as cancelled."),
            confirmLabel = state.s("בטל משמרת", "Cancel shift"),
            onConfirm = { scope.launch { vm.cancelShift(shift) } },
            onDismiss = { toCancel.value = null },
        )
    }
    // Only drafts reach this dialog through toDelete; confirming launches deleteDraft for the held
    // shift.
    toDelete.value?.let { shift ->
        BizConfirm(
            title = state.s("למחוק את הטיוטה?", "Delete this draft?"),
            message = null,
            confirmLabel = state.s("מחק", "Delete"),
            onConfirm = { scope.launch { vm.deleteDraft(shift) } },
            onDismiss = { toDelete.value = null },
        )
    }
}

/** Who is clocked in right now, one chip each; a tap opens the member. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WorkingNowStrip(vm: ManagerViewModel, state: ClockState, onMember: (String) -> Unit) {
    // Nothing is drawn, not even the heading, when no one is clocked in.
    val working = vm.workingNow
    if (working.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(state.s("עובדים עכשיו", "Working now"), color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            working.forEach { w ->
                Box(Modifier.clickable { onMember(w.userRecordID) }) {
                    BizChip(vm.name(w.userRecordID) + " · " + vm.cal.timeString(w.startTime), Palette.ok)
                }
            }
        }
    }
}

/** The week as seven day columns: shift count and fill per day; a tap selects the day. */
@Composable
internal fun ManagerWeekBoardView(vm: ManagerViewModel, state: ClockState, onAssign: (Shift) -> Unit, onEditDay: (String) -> Unit) {
    // The value is read once per composition, so the board redraws whenever the view-model state
    // emits.
    val ms = vm.state.collectAsState().value
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        vm.cal.days(ms.weekStart).forEach { d ->
            val key = vm.cal.dayKey(d)
            // A day with no entry in shiftsByDay is treated as having no shifts.
            val shifts = vm.shiftsByDay[key].orEmpty()
            val selected = key == ms.selectedDayKey
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (selected) Palette.gold.copy(0.25f) else Palette.fill(0.05f))
                    .clickable { if (selected && shifts.isEmpty()) onEditDay(key) else if (selected && shifts.size == 1) onAssign(shifts[0]) else vm.selectDay(key) }
                    .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(vm.cal.weekdayName(d, state.isEnglish, true), color = Palette.ivory.copy(0.6f), fontSize = 10.sp, maxLines = 1)
                Text(vm.cal.dayNumber(d), color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The fill line sums filled over required slots across the day, e.g. shifts at 2/3
                // and 1/2 show "3/5". The colour is bronze if any non-cancelled shift is not full,
                // otherwise green.
                Text(if (shifts.isEmpty()) "–" else "${shifts.sumOf { it.totalFilledSlots }}/${shifts.sumOf { it.totalRequired }}",
                    color = if (shifts.any { !it.isFull && !it.isCancelled }) Palette.bronze else Palette.ok, fontSize = 10.sp)
            }
        }
    }
}

/** Coverage of the week: filled over required, the understaffed shifts and, on demand, who has none. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.WeekPlannerSummaryContent(coverage: Coverage, state: ClockState, showIdle: MutableState<Boolean>, vm: ManagerViewModel) {
    // The heading shows filled over total slots as computed by the coverage object passed in.
    Text(state.s("כיסוי", "Coverage") + " ${coverage.filledSlots}/${coverage.totalSlots}", color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    // Each understaffed shift gets one bronze line with its day, time range and open slot count.
    coverage.unfilledShifts.forEach { sh ->
        Text(vm.cal.dayLabel(sh.dayKey, state.isEnglish) + " " + vm.cal.timeRangeString(sh.startTime, sh.endTime) + " · " +
            state.s("חסרים ${sh.totalOpenSlots}", "${sh.totalOpenSlots} open"), color = Palette.bronze, fontSize = 12.sp)
    }
    if (coverage.membersWithoutShift.isNotEmpty()) {
        // Tapping the count flips showIdle, which expands or collapses the chips of members
        // without a shift.
        Text(state.s("בלי משמרת: ${coverage.membersWithoutShift.size}", "Without a shift: ${coverage.membersWithoutShift.size}"),
            Modifier.clickable { showIdle.value = !showIdle.value }, color = Palette.gold, fontSize = 12.sp)
        if (showIdle.value) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // UnassignedChips returns a function value, invoked here with the FlowRow's scope as
            // its argument.
            UnassignedChips(coverage, vm)(this)
        }
    }
}
