package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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

import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.model.RequestType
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
    val uiState by vm.state.collectAsState()
    val isEn = state.isEnglish
    val scope = rememberCoroutineScope()
    var pendingAccept by remember { mutableStateOf<ShiftRequest?>(null) }
    var conflicts by remember { mutableStateOf<List<ScheduleConflict>>(emptyList()) }
    var checkFailed by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }
    var pendingCancelRequest by remember { mutableStateOf<ShiftRequest?>(null) }
    var actionRequestID by remember { mutableStateOf<String?>(null) }

    // These are read straight from the view model on each recomposition. They do not come from
    // uiState.
    val incoming = vm.incomingSwaps
    val myRequests = vm.myRequests

    // This helper is a local composable, so it can read vm and isEn from the enclosing view
    // without taking them as parameters.
    @Composable
    fun shiftLine(label: String, shift: Shift, role: String?) {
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
            role?.let { roleId ->
                RoleChip(roleId, vm.business.roles)
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The empty state shows only when both lists are empty. If either list has items, only its
        // section appears.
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
                    val myShift = vm.shift(req.shiftID)
                    // An empty targetShiftID means the swap has no counter-shift, so the "Her
                    // shift" line is skipped instead of looking up an empty ID.
                    val targetShift = req.targetShiftID.takeIf { it.isNotEmpty() }?.let { vm.shift(it) }
                    BizCard(highlight = true) {
                        Text(
                            if (isEn) "${req.requesterName.ifEmpty { "Co-worker" }} wants to swap with you"
                            else "${req.requesterName.ifEmpty { "עמית" }} רוצה להחליף איתך",
                            color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                        myShift?.let {
                            shiftLine(state.s("המשמרת שלך", "Your shift"), it, req.role)
                        }
                        targetShift?.let {
                            // Role is passed as null here so the role chip shows only on the
                            // user's own shift.
                            shiftLine(state.s("המשמרת שלה", "Her shift"), it, null)
                        }
                        // Only one action error is held in the view model state. It is shown on
                        // the card whose id matches actionRequestID, so other cards stay
                        // clean.
                        uiState.error?.takeIf {
                            actionRequestID == req.id
                        }?.let { Text(it.message(isEn), color = Palette.warn, fontSize = 11.sp) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            BizChip(
                                text = state.s("אשר החלפה", "Approve swap"),
                                tint = Palette.ok, filled = true,
                            ) {
                                scope.launch {
                                    actionError = null
                                    actionRequestID = req.id
                                    // A conflict check runs before the dialog opens: taking the
                                    // requester's shift, leaving out the shift given in return. A
                                    // failed check is turned into a failure, so the dialog still
                                    // opens, with checkFailed set and no conflicts listed, instead
                                    // of the accept being silently dropped.
                                    val ignore = if (req.targetShiftID.isEmpty()) emptySet() else setOf(req.targetShiftID)
                                    val result = vm.resolveShift(req.shiftID)?.let { vm.conflictsPreview(it, ignore) }
                                        ?.let { Result.success(it) } ?: Result.failure(Exception("conflict check failed"))
                                    // Both branches set pendingAccept last, so the dialog only
                                    // appears once conflicts and checkFailed describe this request
                                    // and not an earlier one.
                                    result.onSuccess {
                                        conflicts = it; checkFailed = false; pendingAccept = req
                                    }.onFailure {
                                        conflicts = emptyList(); checkFailed = true; pendingAccept = req
                                    }
                                }
                            }
                            BizChip(
                                text = state.s("דחה", "Reject"),
                                tint = Palette.warn, filled = true,
                            ) {
                                actionRequestID = req.id
                                scope.launch {
                                    vm.respond(req, false)
                                }
                            }
                        }
                    }
                }
            }
        }

        // My own requests
        if (myRequests.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(state.s("הבקשות שלי", "MY REQUESTS"))
                myRequests.forEach { req ->
                    val myShift = vm.shift(req.shiftID)
                    BizCard {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(
                                when (req.type) {
                                    RequestType.SWAP -> if (isEn) "Swap" else "החלפה"
                                    RequestType.DROP -> if (isEn) "Given back" else "החזרת משמרת"
                                },
                                color = Palette.goldSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                            )
                            // The weighted spacer pushes the status to the far end of the row,
                            // which is the left edge in Hebrew layouts.
                            Spacer(Modifier.weight(1f))
                            Text(
                                when (req.status) {
                                    RequestStatus.PENDING -> if (isEn) "Pending" else "ממתין"
                                    RequestStatus.APPROVED -> if (isEn) "Approved" else "אושר"
                                    RequestStatus.REJECTED -> if (isEn) "Rejected" else "נדחה"
                                    RequestStatus.CANCELLED -> if (isEn) "Cancelled" else "בוטל"
                                },
                                color = Palette.ivory.copy(alpha = 0.6f), fontSize = 11.sp,
                            )
                        }
                        myShift?.let {
                            Text(
                                "${vm.cal.dayLabel(it.dayKey, isEn).take(3)} · ${vm.cal.timeRangeString(it.startTime, it.endTime)}",
                                color = Palette.goldSoft, fontSize = 12.sp,
                            )
                        }
                        req.managerNote.takeIf { it.isNotEmpty() }?.let {
                            Text(it, color = Palette.ivory.copy(alpha = 0.7f), fontSize = 11.sp)
                        }
                        // Pending requests can be cancelled by tapping
                        if (req.status == RequestStatus.PENDING) {
                            Text(
                                state.s("בטל בקשה", "Cancel request"),
                                color = Palette.warn, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.padding(top = 4.dp)
                                    .clickable { pendingCancelRequest = req },
                            )
                        }
                    }
                }
            }
        }
    }

    // Accept confirmation dialog
    pendingAccept?.let { req ->
        val lines = mutableListOf<String>()
        val myShift = vm.shift(req.shiftID)
        // If the shift can no longer be found, the "You'd take" line is left out and the dialog
        // shows only the check results.
        myShift?.let {
            lines += state.s("תיקח/י את המשמרת: ", "You'd take: ") +
                "${vm.cal.dayLabel(it.dayKey, isEn)} ${vm.cal.timeRangeString(it.startTime, it.endTime)}"
        }
        // When the check could not run, the dialog still lets the user accept, but says the
        // schedule was not verified. An empty string makes a blank line once the lines are joined
        // with "\n".
        if (checkFailed) {
            lines += ""
            lines += state.s(
                "לא הצלחנו לבדוק אם המשמרת מתנגשת עם הלוח שלך.",
                "We couldn't check whether this clashes with your schedule.",
            )
        }
        // Non-blocking conflicts are listed as warnings only. Blocking ones add a closing line,
        // and the Accept button is removed below.
        if (conflicts.isNotEmpty()) {
            lines += ""
            lines += state.s("שים לב:", "Heads up:")
            lines += conflicts.map { "• ${it.message(isEn)}" }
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
                // The Accept button is left out whenever any conflict is blocking, so the dialog
                // offers only Cancel. This must stay in line with the warning text added above.
                if (conflicts.none { it.isBlocking }) {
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
