/*
 * Renders the body of an employee's shift detail sheet. ShiftDetailSheetContent holds the shift,
 * the view models and several MutableState holders that the caller owns. Its ColumnScope.invoke
 * draws the info card from shiftInfoCard, the team card and an optional reinforcement offer. It
 * then shows exactly one of three things: a notice saying why sign-up is not possible, the
 * employee's own assignment actions, or a sign-up form with the conflict-check results. Claim and
 * request buttons launch suspending view-model calls on the given scope, while the swap and
 * give-back buttons only set flags for the caller to act on. The conflict holders are only read
 * here, and sign-up stays disabled until checkedConflicts is true and checkFailed is false.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Redo
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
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
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.CalendarExportService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.ui.Palette
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the sheet body needs. showSwap and confirmReturn are only ever set to true
 * here. selectedRole is read but never written, and it is only updated through RoleChipsContent.
 * conflicts, checkedConflicts and checkFailed are only read. Because these are MutableState/State,
 * a change made by their owner recomposes the sheet.
 */
class ShiftDetailSheetContent(
    private val shift: Shift?,
    private val state: ClockState,
    private val vm: EmployeeViewModel,
    private val cal: BusinessCalendar,
    private val en: Boolean,
    private val scope: CoroutineScope,
    private val onClose: () -> Unit,
    private val esState: State<EmployeeState>,
    private val earnings: EarningsViewModel,
    private val showSwap: MutableState<Boolean>,
    private val confirmReturn: MutableState<Boolean>,
    private val selectedRole: MutableState<String?>,
    private val conflicts: MutableState<List<ScheduleConflict>>,
    private val checkedConflicts: MutableState<Boolean>,
    private val checkFailed: MutableState<Boolean>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        // A null shift ends the body early with an empty state. `return BizEmptyState(...)`
        // compiles because that composable returns Unit, so nothing after this line is drawn.
        val s = shift ?: return BizEmptyState(
            icon = Icons.Default.HelpOutline,
            title = state.s("משמרת לא נמצאה", "Shift not found"),
            message = state.s("ייתכן שהיא נמחקה. רענן את הלוח.", "It may have been deleted. Refresh the schedule.")
        )
        // Decides whether the info card is highlighted, and it picks the assignment branch in the
        // notice `when` and in the body below.
        val mine = s.isAssigned(vm.me)
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            BizCard(highlight = mine) { shiftInfoCard(s, state, cal, en, vm) }

            // ── Who is on this shift ─────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(state.s("צוות המשמרת", "SHIFT TEAM"))
                BizCard { with(ShiftDetailBizCard(s, vm, state)) { Content() } }
            }

            // ── Open reinforcement ───────────────────────────────────────────
            val repRoles = s.openReinforcementRoles(vm.myRoles)
            // Every condition must hold. Unlike normal sign-up, this checks endTime rather than
            // hasStarted, so a shift that is already running still offers reinforcement until it
            // ends. Staff who are already assigned never see it.
            if (s.status == ShiftStatus.PUBLISHED && s.endTime.isAfter(Instant.now()) && vm.isApproved && vm.business.isActive && !mine && repRoles.isNotEmpty()) {
                Column(
                    Modifier.fillMaxWidth().background(Palette.info.copy(0.1f), RoundedCornerShape(14.dp)).padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // With no explicit reinforcementStart, the text reads from the shift's start
                    // time.
                    val repStart = s.reinforcementStart ?: s.startTime
                    Text(state.s("צריך תגבור מ-", "Reinforcement needed from ") + vm.cal.timeString(repStart) + state.s(" ועד סוף המשמרת", " until the end of the shift"), color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    // One entry per open reinforcement role, separated by three spaces, each with
                    // its open count. For example, two open waiter slots and one open bar slot
                    // give "waiter · 2 open   bar · 1 open".
                    Text(repRoles.joinToString("   ") { "$it · ${state.s("${s.reinforcementOpen(it)} פנוי", "${s.reinforcementOpen(it)} open")}" }, color = Palette.soft(0.6f), fontSize = 12.sp)
                    BizPrimaryButton(
                        state.s("הירשם לתגבור", "Sign up as reinforcement"),
                        icon = Icons.Default.PersonAdd,
                        enabled = !esState.value.isBusy,
                        onClick = {
                            scope.launch {
                                // Only the first eligible role is claimed, so with roles [waiter,
                                // bar] the claim is for waiter. The sheet closes after the
                                // suspending call returns.
                                vm.claimReinforcement(s, repRoles.first())
                                onClose()
                            }
                        },
                        busy = esState.value.isBusy
                    )
                }
            }

            // Why this employee can't sign up for the shift, if anything stands in the way
            val notice: String? = when {
                s.isCancelled -> state.s("המנהל ביטל את המשמרת הזו.", "The manager cancelled this shift.")
                mine -> null
                !vm.business.isActive -> state.s("העסק נסגר על ידי המנהל, ולכן ההרשמה למשמרות סגורה.", "The manager closed this business, so sign-up is closed.")
                s.status == ShiftStatus.PUBLISHED && !s.hasStarted && s.openRoles(vm.myRoles).isNotEmpty() && vm.isApproved -> null
                s.isPast || s.hasStarted -> state.s("המשמרת כבר התחילה, אי אפשר להירשם.", "This shift already started, so it can't be claimed.")
                s.isFull -> state.s("כל המשבצות מלאות. אפשר לבקש מעמית להחליף.", "All slots are taken. You can ask a co-worker to swap.")
                !vm.isApproved -> state.s("ההרשמה נפתחת אחרי שהמנהל מאשר אותך.", "Sign-up opens once the manager approves you.")
                // Reached only when the shift is not full overall, yet every slot for the
                // employee's own roles is taken. The else branch covers shifts that require no
                // role the employee holds.
                s.requiredRoles.any { it in vm.myRoles } -> state.s("המשבצות לתפקיד שלך במשמרת הזו כבר מלאות. אפשר לבקש מעמית להחליף.", "The slots for your role on this shift are taken. You can ask a co-worker to swap.")
                else -> state.s(
                    "המשמרת דורשת תפקיד שאין לך (" + s.requiredRoles.joinToString(", ") + ").",
                    "This shift needs a role you don't have (" + s.requiredRoles.joinToString(", ") + ")."
                )
            }

            // Exactly one of the three bodies is shown. A null notice with mine false means the
            // shift passed the claimable test above.
            if (notice != null) {
                Text(notice, color = Palette.ivory.copy(0.55f), fontSize = 13.sp)
            } else if (mine) {
                // ── My assignment ────────────────────────────────────────────
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    val assignment = s.assignment(vm.me)
                    if (assignment != null) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(state.s("התפקיד שלי:", "My role:"), color = Palette.ivory.copy(0.6f), fontSize = 13.sp)
                            RoleChip(assignment.role, vm.business.roles, true)
                        }
                    }
                    // Starting the clock needs both the view model's per-shift check and an idle
                    // clock. The start request is made first, then this sheet closes, then the
                    // router is asked to close the hub as well.
                    if (vm.canStartClock(s) && state.phase == Phase.IDLE) {
                        BizPrimaryButton(
                            state.s("התחל שעון למשמרת הזו", "Start the clock for this shift"),
                            icon = Icons.Default.PlayArrow,
                            onClick = {
                                earnings.requestStartShift(s.id)
                                onClose()
                                BusinessRouter.requestCloseHub()
                            }
                        )
                    }
                    // Giving back and swapping are offered only before the shift starts. After
                    // that, only the role line, start button and calendar button remain.
                    if (!s.hasStarted) {
                        // A pending give-back takes precedence over a pending swap, and either one
                        // hides the swap and give-back buttons.
                        val request = vm.pendingReturn(s)
                        if (request != null) {
                            Row(
                                Modifier.fillMaxWidth().background(Palette.bronze.copy(0.12f), RoundedCornerShape(12.dp)).padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Icon(Icons.Default.HourglassEmpty, null, Modifier.size(18.dp), tint = Palette.bronze)
                                Text(state.s("החזרת את המשמרת. המנהל יחליט אם לשבץ מישהו אחר או לפתוח אותה לכולם, ועד אז היא עדיין שלך.", "You gave this shift back. The manager decides who takes it; until then it's still yours."), color = Palette.ivory.copy(0.75f), fontSize = 13.sp)
                            }
                            BizSecondaryButton(
                                state.s("בטל את ההחזרה", "Keep the shift after all"),
                                Icons.Default.Redo,
                                true,
                                onClick = { scope.launch { vm.cancelRequest(request) } }
                            )
                        } else if (vm.pendingSwap(s) != null) {
                            // While a swap request is pending, no action is offered here. The text
                            // points the employee to cancelling it elsewhere before giving the
                            // shift back.
                            Text(state.s("ביקשת מעמית/ה להחליף את המשמרת הזו. אם זה לא מסתדר, בטל/י את הבקשה בלשונית ״בקשות״ ואז אפשר להחזיר אותה למנהל.", "You asked a co-worker to swap this shift. If that doesn't work out, cancel it in Requests; then you can give it back to the manager."), color = Palette.ivory.copy(0.6f), fontSize = 13.sp)
                        } else {
                            // Only raises the flag. The swap flow itself is shown by whoever owns
                            // showSwap.
                            BizSecondaryButton(
                                state.s("החלף משמרת עם עמית/ה", "Swap with a co-worker"),
                                Icons.Default.SwapHoriz,
                                true,
                                onClick = { showSwap.value = true }
                            )
                            // Only asks for confirmation through confirmReturn. No return request
                            // is sent from this button.
                            BizSecondaryButton(
                                state.s("החזר משמרת", "Give this shift back"),
                                Icons.Default.Undo,
                                true,
                                Palette.red,
                                onClick = { confirmReturn.value = true }
                            )
                        }
                    }
                    // The label depends on whether the shift id is already in the exported set.
                    // Both labels trigger the same exportToCalendar call with a one-item list.
                    val calendarLabel = if (CalendarExportService.exportedShiftIDs.contains(s.id)) {
                        state.s("עדכן ביומן", "Update in calendar")
                    } else {
                        state.s("הוסף ליומן", "Add to calendar")
                    }
                    BizSecondaryButton(
                        calendarLabel,
                        Icons.Default.CalendarMonth,
                        true,
                        onClick = { scope.launch { vm.exportToCalendar(listOf(s)) } }
                    )
                }
            } else {
                // ── Sign up ──────────────────────────────────────────────────
                val openRoles = s.openRoles(vm.myRoles)
                // Keeps the user's pick only if it is still an open role, and otherwise falls back
                // to the first open role. For example, with "bar" selected but openRoles =
                // [kitchen], chosenRole becomes kitchen. With no open roles it is null, which
                // disables the button.
                val chosenRole = selectedRole.value?.takeIf { it in openRoles } ?: openRoles.firstOrNull()
                // A single blocking conflict is enough to disable sign-up. Non-blocking ones are
                // only shown as warnings.
                val blocked = conflicts.value.any { it.isBlocking }
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The role picker appears only when there is a real choice. With one open
                    // role, chosenRole is that role and nothing is shown.
                    if (openRoles.size > 1) {
                        BizSectionHeader(state.s("באיזה תפקיד?", "WHICH ROLE?"))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            RoleChipsContent(openRoles, selectedRole, vm, chosenRole, s)
                        }
                    }
                    // Found conflicts are shown first, tinted red if any is blocking and
                    // warn-coloured otherwise. The spinner shows only while the check has not
                    // finished. The failure chip shows only after a finished check that found no
                    // conflicts but failed.
                    if (conflicts.value.isNotEmpty()) {
                        Column(
                            Modifier.fillMaxWidth().background((if (blocked) Palette.red else Palette.warn).copy(0.12f), RoundedCornerShape(12.dp)).padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            for (conflict in conflicts.value) {
                                ConflictLine(conflict, en)
                            }
                        }
                    } else if (!checkedConflicts.value) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CircularProgressIndicator(Modifier.size(14.dp), color = Palette.gold, strokeWidth = 2.dp)
                            Text(state.s("בודק התנגשויות…", "Checking for conflicts…"), color = Palette.ivory.copy(0.5f), fontSize = 12.sp)
                        }
                    } else if (checkFailed.value) {
                        BizChip(state.s("לא ניתן לבדוק התנגשויות", "Couldn't check for conflicts"), Palette.warn, icon = Icons.Default.WifiOff)
                    }
                    BizPrimaryButton(
                        state.s("הירשם למשמרת", "Sign up for this shift"),
                        icon = Icons.Default.PanTool,
                        busy = esState.value.isBusy,
                        enabled = chosenRole != null && !blocked && checkedConflicts.value && !checkFailed.value,
                        onClick = {
                            if (chosenRole != null) {
                                // The null check repeats what the enabled flag already ensures,
                                // and it also smart-casts chosenRole for the claim call.
                                scope.launch {
                                    vm.claim(s, chosenRole)
                                    onClose()
                                }
                            }
                        }
                    )
                    // Explains the disabled button after a failed check. The sheet offers no
                    // retry, so reopening it is the only way given.
                    if (checkFailed.value) {
                        Text(state.s("בלי בדיקה אי אפשר לדעת אם המשמרת מתנגשת עם משמרת אחרת שלך. סגור ופתח את המשמרת כדי לנסות שוב.", "Without the check there's no telling if this clashes with another shift of yours. Close and reopen the shift to try again."), color = Palette.ivory.copy(0.5f), fontSize = 12.sp)
                    }
                    // Shown alongside the red conflict box whenever any conflict is blocking.
                    if (blocked) {
                        Text(state.s("אי אפשר להירשם בגלל התנגשות. אפשר לבקש מהמנהל לשבץ ידנית.", "You can't sign up because of a conflict. The manager can still assign you manually."), color = Palette.ivory.copy(0.5f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** One conflict line of the sign-up check; blocking conflicts in red, warnings dimmer. */
@Composable
internal fun ConflictLine(conflict: ScheduleConflict, en: Boolean) {
    Text(conflict.message(en), color = if (conflict.isBlocking) Palette.red else Palette.ivory.copy(0.75f), fontSize = 13.sp)
}

@Composable
internal fun ColumnScope.shiftInfoCard(

    shift: Shift,

    state: ClockState,

    calendar: BusinessCalendar,

    en: Boolean,

    model: EmployeeViewModel

) {

        Row(verticalAlignment = Alignment.CenterVertically) {

            // The weight makes the day label take the remaining width, which pushes the status
            // chip to the row's end.
            Text(calendar.dayLabel(shift.dayKey, en), Modifier.weight(1.0f), Palette.ivory.copy(alpha = 0.7f), 14.sp)

            // Status chip: cancellation first, then the employee's own assignment, then timing and capacity
            if (shift.isCancelled) {

                BizChip(state.s("בוטלה", "Cancelled"), Palette.red)

            } else if (shift.isAssigned(model.me) && model.pendingReturn(shift) != null) {

                BizChip(state.s("הוחזרה · ממתין למנהל", "Given back · waiting"), Palette.bronze, icon = Icons.Default.Undo)

            } else if (shift.isAssigned(model.me)) {

                BizChip(state.s("אני במשמרת", "I'm on it"), Palette.gold, true, Icons.Default.Check)

            } else if (shift.isPast) {

                BizChip(state.s("הסתיימה", "Ended"), Palette.bronze)

            } else if (shift.hasStarted) {

                BizChip(state.s("בעיצומה", "In progress"), Palette.bronze)

            } else if (shift.isFull) {

                BizChip(state.s("מלאה", "Full"), Palette.ivory.copy(alpha = 0.7f))

            } else {

                BizChip(state.s("פתוחה", "Open"), Palette.ok)

            }

        }

        Spacer(Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {

            // The time range and the formatted planned hours sit on one baseline-centred row. The
            // hours come from plannedHours rather than being worked out from the two instants
            // here.
            LTRText(calendar.timeRangeString(shift.startTime, shift.endTime), 26, FontWeight.SemiBold, Palette.goldSoft)

            Text(DurationFormat.hours(shift.plannedHours, en), color = Palette.ivory.copy(alpha = 0.5f), fontSize = 14.sp)

        }

        // The break line appears only for a positive break length, so zero means no line.
        if (shift.breakMinutes > 0) {

            Text(state.s("כולל הפסקה של " + shift.breakMinutes + " דק׳", "Includes a " + shift.breakMinutes + " min break"), color = Palette.soft(0.45f), fontSize = 12.sp)

        }

        // An empty note draws nothing, so there is no blank gap below the times.
        if (shift.note.length > 0) {

            Text(shift.note, Modifier.padding(top = 2.dp), Palette.ivory.copy(alpha = 0.75f), 13.sp)

        }

    }
