/*
 * Builds the manager's week-planner screen: week navigation, plan status, a publish bar, alerts,
 * an action bar with an overflow menu, and a shift grid or empty state, followed by whichever
 * sheet or confirmation dialog is open. It reads the view model's collected UI state and its
 * derived values (coverage, draft counts, flags). User actions either launch suspend view-model
 * calls in a scope tied to this composable, or set local flags. Those flags pick which single
 * `PlannerSheet` and which dialogs are drawn after the main column. Whether a sheet is open is
 * reported upward through `onSheetOpen`.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appChip

import kotlinx.coroutines.launch

/**
 * Draws the planner for the week in `ui.weekStart`. `onMember` is only called with ids that exist
 * in the business's member list. `onSheetOpen` gets true while a planner sheet is shown and false
 * once none is.
 */
@Composable
fun WeekPlannerView(vm: ManagerViewModel, state: ClockState, onMember: (String) -> Unit, onSheetOpen: (Boolean) -> Unit) {
    // Collected as Compose state, so every view-model emission recomposes the screen. The nested
    // lambdas read `ui` at the time they run.
    val ui by vm.state.collectAsState()
    val english = state.isEnglish
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only one sheet can be open at a time. The `when` after the main column dispatches on this
    // value. Setting it to null closes the current sheet.
    var sheet by remember { mutableStateOf<PlannerSheet?>(null) }
    var showPublishConfirm by remember { mutableStateOf(false) }
    var showCopyConfirm by remember { mutableStateOf(false) }
    var cancelShift by remember { mutableStateOf<Shift?>(null) }
    var deleteDraft by remember { mutableStateOf<Shift?>(null) }
    var showWeekSettings by remember { mutableStateOf(false) }
    var showOverflow by remember { mutableStateOf(false) }
    var selectedDraft by remember { mutableStateOf<Shift?>(null) }
    // Read once per recomposition and shared by the hero card, alerts, attention tiles and publish
    // dialog, so all of them show the same counts.
    val coverage = vm.coverage
    val hasPlan = vm.business.shiftPlan != null

    // Exports the week's shifts, sorted by start time, as a PDF or an image.
    fun share(pdf: Boolean) {
        // Sorted by `startTime` so the exported document lists shifts in time order, whatever
        // order `ui.shifts` holds.
        val sorted = ui.shifts.sortedBy { it.startTime }
        // The file name is a localized prefix plus `vm.weekKey`. The extension is added per
        // format, so one week's PDF and image share the same stem.
        val base = (if (english) "Schedule-" else "\u05dc\u05d5\u05d7-\u05de\u05e9\u05de\u05e8\u05d5\u05ea-") + vm.weekKey
        try {
            if (pdf) {
                shareFile(
                    context,
                    SchedulePDF.makeWeekPDF(context, vm.business, ui.schedule, sorted, { vm.name(it) }, english, "$base.pdf"),
                    "application/pdf",
                    vm.business.name,
                )
                // Returns after the PDF is shared so the image export below runs only when `pdf`
                // is false.
                return
            }
            shareFile(
                context,
                SchedulePDF.makeWeekImage(context, vm.business, ui.schedule, sorted, { vm.name(it) }, english, "$base.png"),
                "image/png",
                vm.business.name,
            )
        } catch (e: Exception) {
            // Any exception from building or sharing the file is shown as a localized generic
            // error through the view model, not thrown out of the click handler.
            vm.setError(BusinessError.Unknown(state.s("\u05e9\u05de\u05d9\u05e8\u05ea \u05d4\u05e7\u05d5\u05d1\u05e5 \u05e0\u05db\u05e9\u05dc\u05d4. \u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1.", "Couldn't save the file. Please try again.")))
        }
    }

    // Runs again each time `sheet` changes and reports whether a sheet is now open. Closing a
    // sheet (setting it to null) therefore reports false.
    LaunchedEffect(sheet) { onSheetOpen(sheet != null) }
    // Reports false when the planner leaves composition. Without this, a parent told "open" by the
    // effect above would keep that value after the screen is gone.
    DisposableEffect(Unit) { onDispose { onSheetOpen(false) } }

    PullToCloseColumn(modifier = Modifier.fillMaxSize()) {

        // Previous and next move seven days from the displayed week start. "Current" jumps to the
        // calendar's current week start whatever week is shown.
        WeekPicker(
            weekStart = ui.weekStart,
            calendar = vm.cal,
            isPublished = vm.isPublished,
            hasDraft = vm.hasDraft,
            onPrevious = { scope.launch { vm.selectWeek(vm.cal.addingDays(-7, ui.weekStart)) } },
            onNext = { scope.launch { vm.selectWeek(vm.cal.addingDays(7, ui.weekStart)) } },
            onCurrent = { scope.launch { vm.selectWeek(vm.cal.currentWeekStart) } },
            onSettings = { showWeekSettings = true }
        )

        // The status card appears only when the business has a shift plan. `hasPlan` is read from
        // `vm.business` at composition time.
        if (hasPlan) {
            PlanStatusCard(vm = vm, showPublish = false, onSettings = { showWeekSettings = true })
        }

        // The bar shows when there is a draft to publish, a week copy that can be undone, or both.
        // The hero slot is null when there is no draft, so the bar can hold only the undo pill.
        val showHero = vm.hasDraft
        val showUndo = ui.copiedWeek
        if (showHero || showUndo) {
            BizContextBar(hero = if (showHero) {
                {
                    // Publishing needs `vm.canPublish`, at least one shift, and no busy operation.
                    // While busy the button is disabled and `isBusy` is passed through to the
                    // card.
                    PublishHeroCard(
                        changeCount = vm.draftCount,
                        openSlots = coverage.openSlots,
                        enabled = vm.canPublish && ui.shifts.isNotEmpty() && !ui.isBusy,
                        isBusy = ui.isBusy,
                        onPublish = { showPublishConfirm = true },
                    )
                }
            } else null) {
                // The pill's action launches `vm.undoCopy()`. The pill stays visible for as long
                // as `ui.copiedWeek` is true.
                if (showUndo) {
                    Pill(
                        label = state.s("הועתק משבוע קודם", "Copied from last week"),
                        icon = Icons.Default.Undo,
                        tint = Palette.gold,
                        size = PillSize.Small,
                        style = PillStyle.Soft,
                        action = {
                            scope.launch { vm.undoCopy() }
                        },
                    )
                }
            }
        }

        // The member callback first looks the id up in `vm.business.members`, so a stale id from
        // the alerts does nothing. "View changes" opens the same publish confirmation as the
        // publish button.
        PlannerAlerts(
            unavailableMembers = coverage.unavailableMembers,
            conflicts = coverage.conflicts,
            staffingNeeds = coverage.dayShortages,
            onMember = { id -> vm.business.members.firstOrNull { it.id == id }?.let { onMember(id) } },
            onViewChanges = { showPublishConfirm = true },
        )

        BizActionBar {
            // Clears `selectedDraft` before opening the day-plan sheet for `vm.selectedDay`. It is
            // disabled when the week has no shifts or an operation is running.
            BizGhostButton(
                text = state.s("יום", "Day"),
                icon = Icons.Default.Edit,
                enabled = ui.shifts.isNotEmpty() && !ui.isBusy,
                modifier = Modifier.width(76.dp),
                onClick = { selectedDraft = null; sheet = PlannerSheet.DayPlan(vm.selectedDay) },
            )
            // Templates stay available on an empty week, since they are one way to add its first
            // shifts. The button is disabled only while busy.
            BizGhostButton(
                text = state.s("תבנית", "Template"),
                icon = Icons.Default.FilterNone,
                enabled = !ui.isBusy,
                onClick = { sheet = PlannerSheet.Templates },
            )
            // "..." opens the less-frequent week tools.
            Box {
                BizGhostButton(
                    icon = Icons.Default.MoreVert,
                    enabled = true,
                    modifier = Modifier.width(52.dp),
                    onClick = { showOverflow = true },
                )
                // Each item first sets `showOverflow` to false and then runs its action, so the
                // menu is closed before a dialog, sheet or share intent appears.
                DropdownMenu(
                    expanded = showOverflow,
                    onDismissRequest = { showOverflow = false },
                ) {
                    // "Duplicate last week" is only listed when `vm.canCopyLastWeek` is true. It
                    // opens a confirmation and does not copy directly.
                    if (vm.canCopyLastWeek) DropdownMenuItem(
                        text = { Text(state.s("שכפל שבוע קודם", "Duplicate last week")) },
                        leadingIcon = { Icon(Icons.Default.FilterNone, null, tint = Palette.gold) },
                        onClick = { showOverflow = false; showCopyConfirm = true },
                    )
                    DropdownMenuItem(
                        text = { Text(state.s("הערה לעובדים", "Note to staff")) },
                        leadingIcon = { Icon(Icons.Default.ChatBubbleOutline, null, tint = Palette.gold) },
                        onClick = { showOverflow = false; sheet = PlannerSheet.Note },
                    )
                    // Both share items call the local `share`, which builds the file synchronously
                    // in the click handler.
                    DropdownMenuItem(
                        text = { Text(state.s("שתף כ-PDF", "Share as PDF")) },
                        onClick = { showOverflow = false; share(pdf = true) },
                    )
                    DropdownMenuItem(
                        text = { Text(state.s("שתף כתמונה", "Share as image")) },
                        onClick = { showOverflow = false; share(pdf = false) },
                    )
                }
            }
        }

        // Empty-week and day-shortage tiles both open the template picker.
        AttentionAlert(
            alerts = coverage.alerts,
            onTileTap = { kind ->
                when (kind) {
                    CoverageAttentionKind.EmptyWeekAdd,
                    CoverageAttentionKind.DayShortage -> sheet = PlannerSheet.Templates
                    // Only the first conflict in `coverage.conflicts` is surfaced. Nothing is
                    // shown if there are no conflicts or if `conflictMessage` returns null.
                    CoverageAttentionKind.StaffConflict -> coverage.conflicts.firstOrNull()?.let {
                        vm.conflictMessage(it)?.let { msg -> vm.setMessage(msg) }
                    }
                }
            },
            onChipTap = { kind ->
                when (kind) {
                    // Both chip kinds open the same publish confirmation.
                    AttentionChipKind.Publish -> showPublishConfirm = true
                    AttentionChipKind.ViewChanges -> showPublishConfirm = true
                }
            },
        )

        // Remembered inside the column's content, so the value is held per composition of this
        // block and starts false.
        var drawingMode by remember { mutableStateOf(false) }
        PlannerDisplayModeToggle(
            isDrawingMode = drawingMode,
            onModeChange = { wantsDrawing ->
                if (wantsDrawing) {
                    // Asking for drawing mode only shows a localized message. `drawingMode` is not
                    // changed on this branch.
                    vm.setMessage(
                        state.s(
                            "ציור זמין במעצב המשמרות בדסקטופ",
                            "Drawing is in the desktop shift designer",
                        )
                    )
                } else {
                    drawingMode = false
                }
            },
        )

        BizSurface(
            modifier = Modifier.fillMaxWidth(),
            accent = Palette.gold,
            padding = 12.dp,
        ) {
            // The branches are checked in order. A missing schedule id shows the retry state even
            // when shifts are loaded, and drawing mode is checked before the empty and non-empty
            // cases.
            when {
                ui.selectedScheduleId == null ->
                    WeekEmpty(state.s("לוח העובדים לא זמין", "Staff schedule unavailable")) {
                        scope.launch { vm.retry() }
                    }
                ui.shifts.isNotEmpty() && drawingMode ->
                    ManagerDrawingGrid(
                        vm = vm,
                        state = state,
                        weekStart = ui.weekStart,
                        onBook = { _, _, _, _ -> },
                    )
                // The text and the primary action both depend on `vm.hasShiftPlan`. With a plan,
                // the action opens the editor for a new shift with id "new" on the selected day,
                // timed from the business's morning start and end minutes. Without a plan, it
                // opens week settings.
                ui.shifts.isEmpty() -> WeekEmpty(
                    message = if (vm.hasShiftPlan)
                        state.s("הגדר את זמני המשמרות בהגדרות השבוע ואז הוסף משמרות", "Set your shift times in week settings, then add shifts")
                    else
                        state.s("הוסף משמרות לשבוע הזה", "Add shifts for this week"),
                    actionLabel = if (vm.hasShiftPlan)
                        state.s("משמרת חדשה לשבוע", "Add shift for this week")
                    else
                        state.s("הגדר משמרות בשבוע זה", "Set up shifts this week"),
                    style = BizEmptyStyle.Celebration,
                    primaryCta = {
                        BizPrimaryButton(
                            text = if (vm.hasShiftPlan)
                                state.s("משמרת חדשה לשבוע", "Add shift for this week")
                            else
                                state.s("הגדר משמרות בשבוע זה", "Set up shifts this week"),
                            icon = Icons.Default.Add,
                            onClick = {
                                if (vm.hasShiftPlan)
                                    sheet = PlannerSheet.Editor(
                                        Shift(
                                            id = "new",
                                            title = "",
                                            startAt = vm.cal.date(vm.selectedDay, vm.business.morningStartMinutes),
                                            endAt = vm.cal.date(vm.selectedDay, vm.business.morningEndMinutes),
                                        ),
                                        vm.selectedDay,
                                    )
                                else
                                    showWeekSettings = true
                            },
                        )
                    },
                    secondaryCta = if (vm.canCopyLastWeek && ui.lastWeekHasShifts) {
                        {
                            // Shown only when copying is allowed and last week has shifts, so the
                            // empty state never offers a copy that would add nothing.
                            BizTextButton(
                                text = state.s("העתק שבוע קודם", "Copy last week"),
                                icon = Icons.Default.FilterNone,
                                onClick = { showCopyConfirm = true },
                            )
                        }
                    } else null,
                ) {}
                ui.shifts.isNotEmpty() -> Column {
                    // The banner is optional. Its second value chooses the phase: `Slack` when
                    // there is a draft, `Ok` otherwise.
                    vm.gridDraftBanner()?.let { (message, hasDraft) ->
                        BizStatusLine(
                            message,
                            if (hasDraft) Phase.Slack else Phase.Ok,
                        )
                    }
                    // Changes to the opening and closing minutes are handed to
                    // `vm.startOffAllDays` and `vm.endAssigned` together with a callback. That
                    // callback saves a copy of the business with only the changed minute field
                    // replaced, so the view-model method controls whether and when the save runs.
                    // Assignment is refused with a message for shifts whose status is `Cancelled`.
                    WeekGrid(vm = vm, state = state, weekStart = ui.weekStart, shifts = ui.shifts,
                        selectedDay = vm.selectedDay, onDay = { scope.launch { vm.selectDay(it) } },
                        onSwipeDay = { scope.launch { vm.selectDay(vm.cal.addingDays(if (it == vm.cal.currentWeekday) 0 else if (it == ((vm.cal.currentWeekday - 1 + 7) % 7)) -1 else 1, vm.cal.currentWeekStart)) } },
                        openMinute = vm.business.morningStartMinutes, closeMinute = vm.business.morningEndMinutes,
                        onOpenMinute = { minute -> vm.startOffAllDays(minute) { scope.launch { vm.persistBusiness(vm.business.copy(morningStartMinutes = minute)) } } },
                        onCloseMinute = { minute -> vm.endAssigned(minute, vm.business.morningStartMinutes) { scope.launch { vm.persistBusiness(vm.business.copy(morningEndMinutes = minute)) } } },
                        onOpenShift = { shift -> vm.openShiftInput(shift)?.let { sheet = PlannerSheet.Editor(it.first, it.second) } },
                        onAssign = { shift -> if (shift.status == ShiftStatus.Cancelled) { vm.setMessage(state.s("המשמרת בוטלה ולא ניתן לשבץ בה עובדים", "This shift was cancelled and cannot have assignments")) } else sheet = PlannerSheet.Assign(shift.id) },
                    )
                }
                else -> Unit
            }
        }
    }

    // Captured as `current` so the smart casts can read the sheet's payload. Every sheet's dismiss
    // callback sets `sheet` back to null, which also fires the open-state effect above.
    when (val current = sheet) {
        is PlannerSheet.Editor -> ShiftEditorSheet(vm, state, current.shift, current.dayKey) { sheet = null }
        is PlannerSheet.Assign -> ShiftAssignmentSheet(vm, state, current.id) { sheet = null }
        PlannerSheet.Templates -> TemplatePickerSheet(vm, state) { sheet = null }
        PlannerSheet.Note -> ScheduleNoteSheet(vm, state) { sheet = null }
        is PlannerSheet.DayPlan -> DayPlanSheet(vm, state, current.dayKey) { sheet = null }
        null -> Unit
    }

    // The message joins up to three lines with newlines: draft count, open slots, and the notice
    // staff will get. For example, 3 drafts, 0 open slots and an unpublished week give "3 draft
    // shifts will be published." followed by "Staff get a push that the schedule is published."
    if (showPublishConfirm) {
        // Singular wording is used for exactly one draft, and the line is left out entirely at
        // zero.
        val draft = if (vm.draftCount > 0) {
            if (vm.draftCount == 1) state.s("משמרת טיוטה אחת תפורסם.", "1 draft shift will be published.")
            else state.s("${vm.draftCount} משמרות טיוטה יפורסמו.", "${vm.draftCount} draft shifts will be published.")
        } else null
        // As with drafts: singular for one open slot, plural with the count above one, and nothing
        // at zero, so `listOfNotNull` drops it.
        val open = if (coverage.openSlots > 0) {
            if (coverage.openSlots == 1) state.s("יש עדיין משבצת פנויה אחת — העובדים יוכלו להירשם אליה.", "1 slot is still open — staff can sign up for it.")
            else state.s("יש עדיין ${coverage.openSlots} משבצות פנויות — העובדים יוכלו להירשם אליהן.", "${coverage.openSlots} slots are still open — staff can sign up for them.")
        } else null
        // This line is always present. Its wording depends on whether the week was already
        // published (an update) or not (a first publish).
        val staff = if (vm.isPublished) state.s("העובדים יקבלו התראה שהלוח עודכן.", "Staff get a push that the schedule was updated.") else state.s("העובדים יקבלו התראה שהלוח פורסם.", "Staff get a push that the schedule is published.")
        BizConfirm(
            title = if (vm.isPublished) state.s("לפרסם את השינויים?", "Publish the changes?") else state.s("לפרסם את הלוח?", "Publish the schedule?"),
            message = listOfNotNull(draft, open, staff).joinToString("\n"),
            confirmLabel = state.s("פרסם", "Publish"),
            destructive = false,
            onConfirm = { scope.launch { vm.publish() } },
            onDismiss = { showPublishConfirm = false },
        )
    }

    // Confirming launches `vm.copyLastWeek()`. According to the dialog text, shifts already in
    // this week are kept and the copies come without assignments.
    if (showCopyConfirm) {
        BizConfirm(
            title = state.s("להעתיק את השבוע הקודם?", "Copy last week?"),
            message = state.s("המשמרות של השבוע הקודם יועתקו כטיוטות בלי שיבוצים. משמרות קיימות בשבוע הזה יישארו.", "Last week's shifts are copied as drafts without assignments. Existing shifts this week stay."),
            confirmLabel = state.s("העתק", "Copy"),
            destructive = false,
            onConfirm = { scope.launch { vm.copyLastWeek() } },
            onDismiss = { showCopyConfirm = false },
        )
    }

    // The message depends on how many staff are assigned to the shift: none, one, or several. The
    // English variant always states the count.
    cancelShift?.let { shift ->
        BizConfirm(
            title = state.s("לבטל את המשמרת?", "Cancel this shift?"),
            message = if (shift.assignments.isEmpty()) state.s("אין עובדים משובצים. המשמרת תישאר בלוח כ\"בוטלה\".", "No one is assigned. The shift stays on the schedule as cancelled.") else state.s(if (shift.assignments.size == 1) "העובד המשובץ יקבל התראה. המשמרת תישאר בלוח כ\"בוטלה\"." else "${shift.assignments.size} העובדים המשובצים יקבלו התראה. המשמרת תישאר בלוח כ\"בוטלה\".", "${shift.assignments.size} assigned staff will be notified. The shift stays on the schedule as cancelled."),
            confirmLabel = state.s("בטל משמרת", "Cancel shift"),
            onConfirm = { scope.launch { vm.cancelShift(shift) } },
            onDismiss = { cancelShift = null },
        )
    }

    // A non-null `deleteDraft` shows the dialog, and confirming launches `vm.deleteShift` for that
    // shift. Dismissing resets the value to null.
    deleteDraft?.let { shift ->
        BizConfirm(
            title = state.s("למחוק את הטיוטה?", "Delete this draft?"),
            message = null,
            confirmLabel = state.s("מחק", "Delete"),
            onConfirm = { scope.launch { vm.deleteShift(shift) } },
            onDismiss = { deleteDraft = null },
        )
    }
}
