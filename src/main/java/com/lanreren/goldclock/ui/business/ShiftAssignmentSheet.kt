/*
 * Builds the manager's staffing sheet for a single shift, together with the smaller sheets and
 * confirmations it opens. `ShiftAssignmentSheet` owns the state that says which overlay is open,
 * such as the picked role, the assignment to remove or the give-back to resolve. It passes that
 * state to the content, which sets it, and then draws the matching overlay after the sheet.
 * `CandidatePickerSheet` checks each candidate for schedule conflicts before any choice.
 * `RoleCard` and `AssignedRow` show each role's holders and forward taps through callbacks back to
 * that owning state. `ReinforcementSection` edits a second, later start time and its role counts
 * as a local draft until it is saved or cleared.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * One shift's staffing: [ShiftAssignmentSheetContent] with the candidate picker, the unassign,
 * replace, cancel and delete confirmations and the editor it opens.
 */
@Composable
fun ShiftAssignmentSheet(vm: ManagerViewModel, state: ClockState, shiftID: String, onClose: () -> Unit) {
    // Reading the value subscribes the sheet to every manager state change, so the shift looked up
    // by ID below is always the latest copy.
    vm.state.collectAsState().value
    val scope = rememberCoroutineScope()
    val shift = vm.shift(shiftID)
    // These states live here, not in the content, so the overlays drawn after `BizSheet` survive
    // recomposition. The content gets the `MutableState` objects themselves and opens an overlay
    // by writing to one.
    val busyUserID = remember { mutableStateOf<String?>(null) }
    val pickerRole = remember { mutableStateOf<String?>(null) }
    val unassignTarget = remember { mutableStateOf<Assignment?>(null) }
    val replacing = remember { mutableStateOf<ShiftRequest?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    val showCancelConfirm = remember { mutableStateOf(false) }
    BizSheet(state.s("שיבוץ למשמרת", "Shift staffing"), onClose) {
        // The content also receives a null shift and draws the sheet for it.
        ShiftAssignmentSheetContent(shift, state, vm, state.isEnglish, busyUserID, pickerRole, unassignTarget, replacing,
            showEditor, showDeleteConfirm, showCancelConfirm).Content()
    }
    // Without a shift there is nothing to assign or confirm against, so no overlay is drawn even
    // if its state is set.
    if (shift == null) return
    pickerRole.value?.let { role -> CandidatePickerSheet(vm, state, shift, role) { pickerRole.value = null } }
    replacing.value?.let { r -> ReturnTakerSheet(vm, state, r) { replacing.value = null } }
    unassignTarget.value?.let { a ->
        BizConfirm(
            title = state.s("להסיר את ${vm.name(a.userID)} מהמשמרת?", "Remove ${vm.name(a.userID)} from the shift?"),
            message = null,
            confirmLabel = state.s("הסר", "Remove"),
            onConfirm = { busyUserID.value = a.userID; scope.launch { unassignAssignment(vm, a, shift, busyUserID) } },
            onDismiss = { unassignTarget.value = null },
        )
    }
    // The editor opens on this existing shift; the fourth argument is passed as null here.
    if (showEditor.value) ShiftEditorSheet(vm, state, shift, null) { showEditor.value = false }
    // Cancel and delete both close the whole sheet through the `onClose` passed to their helpers,
    // not just the confirmation.
    if (showCancelConfirm.value) BizConfirm(
        title = state.s("לבטל את המשמרת?", "Cancel this shift?"),
        message = state.s("המשמרת תישאר בלוח כ\"בוטלה\".", "The shift stays on the schedule as cancelled."),
        confirmLabel = state.s("בטל משמרת", "Cancel shift"),
        onConfirm = { scope.launch { cancelShiftAndClose(vm, shift, onClose) } },
        onDismiss = { showCancelConfirm.value = false },
    )
    if (showDeleteConfirm.value) BizConfirm(
        title = state.s("למחוק את הטיוטה?", "Delete this draft?"),
        message = null,
        confirmLabel = state.s("מחק", "Delete"),
        onConfirm = { scope.launch { deleteDraftAndClose(vm, shift, onClose) } },
        onDismiss = { showDeleteConfirm.value = false },
    )
}

/** Who can fill [role] on [shift], each checked for conflicts; a conflict asks before assigning. */
@Composable
internal fun CandidatePickerSheet(vm: ManagerViewModel, state: ClockState, shift: Shift, role: String, onClose: () -> Unit) {
    val ms = vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val conflicts = remember { mutableStateOf<Map<String, List<ScheduleConflict>>>(emptyMap()) }
    val loading = remember { mutableStateOf<Set<String>>(emptySet()) }
    val failedChecks = remember { mutableStateOf<Set<String>>(emptySet()) }
    val assigningID = remember { mutableStateOf<String?>(null) }
    val overrideTarget = remember { mutableStateOf<BusinessMember?>(null) }
    val candidates = vm.candidates(role, shift)
    // This is the current user's own membership, offered only when the role is not one of their
    // roles and they are not on the shift yet. It lets them add themselves outside their roles.
    val ownerCandidate = vm.member(vm.me)?.takeIf { role !in it.assignedRoles && !shift.isAssigned(vm.me) }
    // `assign` reports success, and callers close the picker only on true.
    val onPick: suspend (BusinessMember) -> Boolean = { vm.assign(it.userRecordID, role, shift) }
    // The checks run one after another inside a single effect keyed on shift and role. For three
    // candidates that means three `conflicts` calls in turn, each user showing as loading only
    // during their own call.
    LaunchedEffect(shift.id, role) {
        (candidates + listOfNotNull(ownerCandidate)).forEach { m ->
            val uid = m.userRecordID
            loading.value += uid
            val found = vm.conflicts(uid, shift)
            // A null result means the check failed. The user is recorded as failed and still gets
            // an empty conflict list, which is what the override message falls back on.
            if (found == null) failedChecks.value += uid
            conflicts.value += uid to found.orEmpty()
            loading.value -= uid
        }
    }
    BizSheet(role, onClose) {
        CandidatePickerSheetContent(shift, state, candidates, role, ownerCandidate, vm, state.isEnglish, vm.business.roles, scope,
            onPick, onClose, conflicts, loading, failedChecks, assigningID, ms, overrideTarget, vm.business.ownerUserRecordName)(this)
    }
    overrideTarget.value?.let { m ->
        BizConfirm(
            title = state.s("לשבץ בכל זאת?", "Assign anyway?"),
            message = conflicts.value[m.userRecordID].orEmpty().joinToString("\n") { it.message(state.isEnglish) }
                .ifEmpty { state.s("לא ניתן היה לבדוק התנגשויות.", "Conflicts couldn't be checked.") },
            confirmLabel = state.s("שבץ", "Assign"),
            destructive = false,
            onConfirm = { scope.launch { if (onPick(m)) onClose() } },
            onDismiss = { overrideTarget.value = null },
        )
    }
}

/** Who takes a shift its holder gave back; null (everyone) reopens it. */
@Composable
private fun ReturnTakerSheet(vm: ManagerViewModel, state: ClockState, r: ShiftRequest, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // If the shift is gone from state, no named candidates are listed, and only the
    // open-to-everyone button remains.
    val shift = vm.shift(r.shiftID)
    BizSheet(state.s("מי לוקח/ת את המשמרת?", "Who takes the shift?"), onClose) {
        (if (shift == null) emptyList() else vm.candidates(r.role, shift)).forEach { m ->
            Text(vm.name(m.userRecordID), Modifier.fillMaxWidth().clickable { scope.launch { if (vm.resolveReturn(r, m)) onClose() } }
                .padding(vertical = 10.dp), color = Palette.ivory, fontSize = 15.sp)
        }
        BizSecondaryButton(state.s("פתח לכולם", "Open to everyone"), fullWidth = true) {
            // A null taker resolves the give-back by reopening the shift to everyone.
            scope.launch { if (vm.resolveReturn(r, null)) onClose() }
        }
    }
}

/** One required role: who holds it on the shift, and an add button while slots are open. */
@Composable
internal fun RoleCard(
    model: ManagerViewModel, state: ClockState, shift: Shift, requirement: RoleRequirement, busyUserID: String?,
    onAdd: () -> Unit, onUnassign: (Assignment) -> Unit, onReplace: (ShiftRequest) -> Unit,
) {
    BizCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(requirement.role, Modifier.weight(1f), color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // This shows e.g. "2/3". It turns green only once `openSlots` reports zero for the
            // role.
            LTRText("${shift.assignedCount(requirement.role)}/${requirement.count}", 13, FontWeight.SemiBold,
                if (shift.openSlots(requirement.role) == 0) Palette.ok else Palette.warn)
        }
        // Only the assignments of this role are listed here.
        shift.assignments.filter { it.role == requirement.role }.forEach { a ->
            AssignedRow(model, state, shift, a, busyUserID, onUnassign, onReplace)
        }
        // The add row disappears once the role has no open slots, and on a cancelled shift.
        if (shift.openSlots(requirement.role) > 0 && !shift.isCancelled) Row(
            Modifier.fillMaxWidth().clickable(onClick = onAdd).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.AddCircleOutline, null, Modifier.size(20.dp), tint = Palette.gold)
            Text(state.s("שבץ עובד/ת", "Assign someone"), color = Palette.gold, fontSize = 14.sp)
        }
    }
}

/** One assigned person: a pending give-back opens the taker choice, the cross unassigns. */
@Composable
internal fun AssignedRow(
    vm: ManagerViewModel, state: ClockState, shift: Shift, a: Assignment, busyUserID: String?,
    onUnassign: (Assignment) -> Unit, onReplace: (ShiftRequest) -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        MemberAvatar(vm.name(a.userID), 28, BizUI.roleColor(a.role, vm.business.roles))
        Text(vm.name(a.userID), Modifier.weight(1f), color = Palette.ivory, fontSize = 14.sp, maxLines = 1)
        // With a reinforcement start on the shift, a tap moves this person's start there, or back.
        shift.reinforcementStart?.let { from ->
            val scope = rememberCoroutineScope()
            // This toggles the reinforcement start. With no own start, the person is moved to
            // `from`; with one, `setReinforcement` with null moves them back.
            Box(Modifier.clickable {
                scope.launch { if (a.startsAt == null) applyReinforcement(vm, a, from, shift) else vm.setReinforcement(a.userID, null, shift) }
            }) { BizChip(state.s("מ-", "from ") + vm.cal.timeString(a.startsAt ?: from), Palette.info, a.startsAt != null) }
        }
        // A pending give-back by this person adds a red chip, and tapping it hands the request to
        // `onReplace`.
        vm.pendingReturn(shift.id, a.userID)?.let { r ->
            Box(Modifier.clickable { onReplace(r) }) { BizChip(state.s("החזיר/ה", "Gave back"), Palette.red) }
        }
        // While this user is being removed, the spinner replaces the cross. On a cancelled shift,
        // no remove control shows at all.
        if (busyUserID == a.userID) CircularProgressIndicator(Modifier.size(18.dp), color = Palette.gold, strokeWidth = 2.dp)
        else if (!shift.isCancelled) Icon(Icons.Default.Close, state.s("הסר", "Remove"),
            Modifier.size(20.dp).clickable { onUnassign(a) }, tint = Palette.ivory.copy(0.6f))
    }
}

/**
 * Renders the given `orphans` through `AssignmentRowsContent` and passes the sheet's mutable
 * states through unchanged.
 */
@Composable
internal fun ColumnScope.OtherAssignmentsContent(
    orphans: List<Assignment>, vm: ManagerViewModel, state: ClockState, shift: Shift, busyUserID: MutableState<String?>,
    unassignTarget: MutableState<Assignment?>, replacing: MutableState<ShiftRequest?>,
) = with(AssignmentRowsContent(orphans, vm, state, shift, busyUserID, unassignTarget, replacing)) { invoke() }

/** A later second start on the shift: from when, and how many of each role are needed then. */
@Composable
internal fun ReinforcementSection(vm: ManagerViewModel, state: ClockState, shift: Shift) {
    val scope = rememberCoroutineScope()
    // The drafts are keyed on the shift ID, so switching to another shift drops any unsaved edits.
    val needFrom = remember(shift.id) { mutableStateOf<Instant?>(null) }
    val needCounts = remember(shift.id) { mutableStateOf<Map<String, Int>?>(null) }
    // The start falls back from the draft to the saved start to the shift's midpoint, rounded down
    // to a whole minute. Integer division gives this: for a 28,861-second shift, half is 14,430,
    // then /60 gives 240, then *60 gives 14,400, so the start is 4 hours after `startTime`.
    val from = needFrom.value ?: shift.reinforcementStart ?: shift.startTime.plusSeconds(shift.plannedDuration.toLong() / 2 / 60 * 60)
    // These are the draft counts if any role was stepped; otherwise the saved needs as a
    // role-to-count map.
    val counts = needCounts.value ?: shift.reinforcementNeeds.associate { it.role to it.count }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BizSectionHeader(state.s("תגבור", "REINFORCEMENT"), state.s("עובדים נוספים מאמצע המשמרת", "Extra staff from partway through the shift"))
        BizCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(state.s("מ-", "From"), Modifier.weight(1f), color = Palette.ivory, fontSize = 14.sp)
                MinuteField(vm.cal.minuteOfDay(from), { m ->
                    vm.cal.date(shift.dayKey, m)?.let { needFrom.value = if (it.isBefore(shift.startTime)) it.plusSeconds(86_400) else it }
                })
            }
            shift.requirements.forEach { r ->
                BizStepperRow(r.role, counts[r.role] ?: 0, 0..20, { needCounts.value = counts + (r.role to it) })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                BizPrimaryButton(state.s("שמור", "Save"), modifier = Modifier.weight(1f)) {
                    scope.launch {
                        // Every entry in `counts` is saved, zero counts included. The draft states
                        // are handed over so the helper can reset them.
                        setReinforcementNeedAndReset(vm, from, counts.map { RoleRequirement(it.key, it.value) }, shift, needFrom, needCounts)
                    }
                }
                // Clear is offered only once a reinforcement start has been saved.
                if (shift.reinforcementStart != null) BizSecondaryButton(state.s("נקה", "Clear"), modifier = Modifier.weight(1f)) {
                    scope.launch { clearReinforcementNeed(vm, shift, needFrom, needCounts) }
                }
            }
        }
    }
}
