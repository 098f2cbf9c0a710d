/*
 * Shows the manager's shift-request inbox and owns the dialog state around it. Four nullable
 * request slots and the reject note are remembered here. The content's rows write them, and
 * dismiss or finishing actions clear them. Approving resolves a returned shift or otherwise
 * approves the request, while declining passes the note along. Picking or opening a request shows
 * a sheet of candidate takers. requestLine supplies the shared who-and-when text, and RequestRow
 * draws one request with buttons only while it is pending.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.launch

/** The REQUESTS tab: [RequestsInboxViewContent] plus the approve, reject and taker dialogs it opens. */
@Composable
fun RequestsInboxView(vm: ManagerViewModel, state: ClockState) {
    val ms = vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val approving = remember { mutableStateOf<ShiftRequest?>(null) }
    val rejecting = remember { mutableStateOf<ShiftRequest?>(null) }
    val rejectNote = remember { mutableStateOf("") }
    // picking and opening both lead to the same taker sheet. If both are set, picking is the one
    // shown.
    val picking = remember { mutableStateOf<ShiftRequest?>(null) }
    val opening = remember { mutableStateOf<ShiftRequest?>(null) }
    val showHistory = remember { mutableStateOf(false) }
    ms.value // read here, so the lists below recompose when the model's state changes
    val pending = vm.pendingRequests
    val ready = vm.readyRequests
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Besides the full pending list, the content gets the pending requests that are not yet
        // ready for approval as their own list.
        with(RequestsInboxViewContent(
            vm, pending, state, ready, pending.filter { !it.isReadyForApproval }, vm.resolvedRequests,
            state.isEnglish, scope, ms, approving, rejecting, rejectNote, picking, opening, showHistory,
        )) { Content() }
    }
    // For a returned shift the confirm dialog asks about opening it to everyone, and confirming
    // runs ResolveReturnAction instead of ApproveRequestAction.
    approving.value?.let { r ->
        BizConfirm(
            title = if (r.isReturn) state.s("לפתוח את המשמרת לכולם?", "Open the shift to everyone?")
            else state.s("לאשר את הבקשה?", "Approve the request?"),
            message = requestLine(vm, state, r),
            confirmLabel = state.s("אשר", "Approve"),
            destructive = false,
            onConfirm = { scope.launch { if (r.isReturn) ResolveReturnAction(vm, r)() else ApproveRequestAction(vm, r)() } },
            onDismiss = { approving.value = null },
        )
    }
    // The note field writes rejectNote, and that same state object goes to RejectRequestAction
    // when the decline is confirmed.
    rejecting.value?.let { r ->
        BizConfirm(
            title = state.s("לדחות את הבקשה?", "Decline the request?"),
            message = requestLine(vm, state, r),
            confirmLabel = state.s("דחה", "Decline"),
            onConfirm = { scope.launch { RejectRequestAction(vm, r, rejectNote)() } },
            onDismiss = { rejecting.value = null },
            body = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(requestLine(vm, state, r))
                    // Free text up to 200 characters and not limited to one line. It may stay
                    // empty.
                    BizTextField(state.s("הערה לעובד/ת (לא חובה)", "Note to the employee (optional)"), "",
                        rejectNote.value, { rejectNote.value = it }, singleLine = false, maxLength = 200)
                }
            },
        )
    }
    (picking.value ?: opening.value)?.let { r ->
        // The taker for a returned shift: anyone approved who holds the role and is not on it.
        val shift = vm.shift(r.shiftID)
        // Closing clears both slots, because either one may have opened this sheet.
        BizSheet(state.s("מי לוקח/ת את המשמרת?", "Who takes the shift?"), onClose = { picking.value = null; opening.value = null }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // If the shift is not found, the candidate list is empty and only this line shows.
                // The requester is always filtered out of the candidates.
                Text(requestLine(vm, state, r), color = Palette.ivory.copy(0.7f), fontSize = 13.sp)
                (if (shift == null) emptyList() else vm.candidates(r.role, shift))
                    .filter { it.userRecordID != r.requesterUserID }.forEach { m ->
                        Text(vm.name(m.userRecordID), Modifier.fillMaxWidth().clickable {
                            // The slots are cleared only after resolveReturn returns, so the sheet
                            // stays open while it runs.
                            scope.launch { vm.resolveReturn(r, m); picking.value = null; opening.value = null }
                        }.padding(vertical = 10.dp), color = Palette.ivory, fontSize = 15.sp)
                    }
            }
        }
    }
}

private fun requestLine(vm: ManagerViewModel, state: ClockState, r: ShiftRequest): String {
    // When vm.shift finds no shift for the request, the line is just the requester's name.
    val shift = vm.shift(r.shiftID) ?: return vm.name(r.requesterUserID)
    return vm.name(r.requesterUserID) + " · " + vm.cal.dayLabel(shift.startTime, state.isEnglish) + " " +
        vm.cal.timeRangeString(shift.startTime, shift.endTime)
}

/** One request in the inbox: who, which shift, and the actions the row was given. */
@Composable
internal fun RequestRow(
    vm: ManagerViewModel, state: ClockState, r: ShiftRequest, actionable: Boolean,
    onApprove: () -> Unit, onReject: () -> Unit, onPick: (() -> Unit)?, onOpen: (() -> Unit)?,
) {
    // The header reads "Swap" for any request that is not a return. A swap with a non-empty target
    // name adds an arrow and that name.
    BizCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                state.s(if (r.isReturn) "החזרת משמרת" else "החלפה", if (r.isReturn) "Given back" else "Swap") +
                    (if (r.isSwap && r.targetName.isNotEmpty()) " → ${r.targetName}" else ""),
                color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(requestLine(vm, state, r), color = Palette.ivory, fontSize = 14.sp)
            if (r.managerNote.isNotEmpty()) Text(r.managerNote, color = Palette.ivory.copy(0.6f), fontSize = 12.sp)
            // Buttons show only for pending requests. Approve needs actionable, and pick needs a
            // return with a non-null onPick. Decline is always offered while the request is
            // pending.
            if (r.isPending) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (actionable) BizPrimaryButton(state.s("אשר", "Approve"), modifier = Modifier.weight(1f), onClick = onApprove)
                if (r.isReturn && onPick != null) BizSecondaryButton(state.s("בחר מחליף", "Pick a taker"), modifier = Modifier.weight(1f), onClick = onPick)
                BizSecondaryButton(state.s("דחה", "Decline"), modifier = Modifier.weight(1f), onClick = onReject)
            }
        }
    }
}
