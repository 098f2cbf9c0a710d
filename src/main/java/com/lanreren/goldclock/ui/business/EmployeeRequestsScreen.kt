/*
 * Renders an employee's request screen, which lists incoming swap requests they can accept and
 * their own requests they can cancel, with a confirmation dialog for each action. Remembered local
 * states hold the request waiting for confirmation, the conflicts found for it, a flag for a
 * failed conflict check and an id under check. These states are passed as mutable holders into the
 * card content, so the cards and the dialogs at the end of EmployeeRequestsView share them. A
 * non-null pending request shows its dialog on the next recomposition, and setting it back to null
 * hides it. shiftLine draws a single labelled row for one shift.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.AppDialog
import com.lanreren.goldclock.ui.DialogButton
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.launch

/** Employee "My Requests" view — incoming swaps + own requests. */
@Composable
fun EmployeeRequestsView(vm: EmployeeViewModel, state: ClockState) {
    val uiState = vm.state.collectAsState()
    val isEn = state.isEnglish
    val scope = rememberCoroutineScope()
    // A non-null value is the request whose accept dialog is showing, and the holder itself goes
    // to the card content so it can be written from there.
    val accepting = remember { mutableStateOf<ShiftRequest?>(null) }
    var pendingAccept by accepting
    // Both of these shape the accept dialog: they add warning lines, and any blocking conflict
    // removes the Accept button.
    val acceptConflicts = remember { mutableStateOf<List<ScheduleConflict>>(emptyList()) }
    val conflicts by acceptConflicts
    val acceptCheckFailed = remember { mutableStateOf(false) }
    val checkFailed by acceptCheckFailed
    // This is only passed on to the card content and is not read anywhere else in this view.
    val checkingID = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the cancel confirmation for that request, and dismissing the dialog
    // sets it back to null.
    val cancelling = remember { mutableStateOf<ShiftRequest?>(null) }
    var pendingCancelRequest by cancelling

    // These are read straight from the view model on each recomposition. They do not come from
    // uiState, but reading it here recomposes the view each time the view model's state changes.
    val incoming = uiState.value.let { vm.incomingSwaps }
    // This is read from the view model in the same way as incoming, so it is refreshed by the same
    // recomposition.
    val myRequests = vm.myRequests

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The empty state appears only when both lists are empty, and each section below shows on
        // its own whenever its list has items.
        if (incoming.isEmpty() && myRequests.isEmpty()) {
            BizEmptyState(
                Icons.Default.SwapHoriz,
                state.s("אין בקשות", "No requests"),
                state.s(
                    "בקשות החלפה מעמיתים והבקשות שלך יופיעו כאן.",
                    "Swap requests from co-workers and your own requests will show up here.",
                ),
            )
        }

        // Incoming swap requests
        if (incoming.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(
                    state.s("מבקשים להחליף איתך", "SWAP REQUESTS FOR YOU"),
                    count = incoming.size.toString(),
                )
                incoming.forEach { req ->
                    // The requester's shift is the one taken; the shift given in return is mine.
                    val targetShift = req.targetShiftID.takeIf { it.isNotEmpty() }?.let { vm.shift(it) }
                    BizCard(highlight = true) {
                        // The card content object receives the raw MutableState holders, not
                        // delegated values, so it can update the shared dialog state, and invoke()
                        // draws its content.
                        with(EmployeeRequestsCardContent(vm.shift(req.shiftID), state, req, targetShift, vm, isEn, scope,
                            checkingID, uiState, acceptConflicts, acceptCheckFailed, accepting)) { invoke() }
                    }
                }
            }
        }

        // My own requests
        if (myRequests.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(state.s("הבקשות שלי", "MY REQUESTS"))
                myRequests.forEach { req ->
                    BizCard { RequestCardBody(vm.shift(req.shiftID), state, vm, req, cancelling, isEn) }
                }
            }
        }
    }

    // Accept confirmation dialog
    pendingAccept?.let { req ->
        val lines = mutableListOf<String>()
        // If the request's shift is not found, the "You'd take" line is left out and the dialog
        // body begins with any warnings.
        val myShift = vm.shift(req.shiftID)
        myShift?.let {
            lines += state.s("תיקח/י את המשמרת: ", "You'd take: ") +
                "${vm.cal.dayLabel(it.dayKey, isEn)} ${vm.cal.timeRangeString(it.startTime, it.endTime)}"
        }
        if (checkFailed) {
            // The empty string becomes a blank line once the lines are joined with "\n", for
            // example "You'd take: …\n\nWe couldn't check…".
            lines += ""
            lines += state.s(
                "לא הצלחנו לבדוק אם המשמרת מתנגשת עם הלוח שלך.",
                "We couldn't check whether this clashes with your schedule.",
            )
        }
        if (conflicts.isNotEmpty()) {
            lines += ""
            lines += state.s("שים לב:", "Heads up:")
            lines += conflicts.map { "• ${it.message(isEn)}" }
            // Non-blocking conflicts are only listed, while a single blocking one adds this notice
            // and hides Accept below.
            if (conflicts.any { it.isBlocking }) {
                lines += ""
                lines += state.s("אי אפשר לאשר בגלל התנגשות חוסמת.",
                    "Can't accept because of a blocking conflict.")
            }
        }
        AppDialog(
            title = state.s("לאשר את ההחלפה?", "Accept the swap?"),
            body = lines.joinToString("\n"),
            buttons = buildList {
                // With a blocking conflict only Cancel remains, so the swap cannot be accepted
                // from this dialog.
                if (conflicts.none { it.isBlocking }) {
                    // The pending request is cleared before respond is launched, so the dialog
                    // closes at once while the response runs in the composition's coroutine scope.
                    add(DialogButton(
                        label = state.s("אשר", "Accept"),
                        onClick = {
                            pendingAccept = null
                            scope.launch { vm.respond(req, true) }
                        },
                    ))
                }
                add(DialogButton(
                    label = state.s("ביטול", "Cancel"),
                    cancel = true,
                    onClick = { pendingAccept = null },
                ))
            },
            onDismiss = { pendingAccept = null },
        )
    }

    // Cancel request confirmation dialog
    pendingCancelRequest?.let { req ->
        BizConfirm(
            title = state.s("לבטל את הבקשה?", "Cancel this request?"),
            message = null,
            confirmLabel = state.s("בטל בקשה", "Cancel request"),
            onConfirm = {
                scope.launch { vm.cancelRequest(req) }
            },
            onDismiss = { pendingCancelRequest = null },
        )
    }
}

/** One shift of a request: its label, day, hours and the role, if any. */
@Composable
internal fun shiftLine(vm: EmployeeViewModel, isEn: Boolean, label: String, shift: Shift, role: String?) {
    // The label gets a colon appended and is dimmer than the day text, and the time range is drawn
    // in the gold color.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("$label:", color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp)
        Text(vm.cal.dayLabel(shift.dayKey, isEn), color = Palette.ivory.copy(alpha = 0.7f), fontSize = 12.sp)
        LTRText(
            vm.cal.timeRangeString(shift.startTime, shift.endTime),
            size = 12, weight = FontWeight.SemiBold, color = Palette.goldSoft,
        )
        // The role chip appears only when a role id is given, and it is shown against the
        // business's role list.
        role?.let { roleId ->
            RoleChip(roleId, vm.business.roles)
        }
    }
}
