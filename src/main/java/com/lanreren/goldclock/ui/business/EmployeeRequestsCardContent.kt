/*
 * Renders one incoming shift request as a card body and starts the accept or decline flow for it.
 * The card reads its request, both shifts, the view model and several caller-owned MutableState
 * holders through the constructor. It writes those holders back, so the surrounding screen sees
 * which request is being checked and which one the accept dialog is for. Accepting first runs an
 * asynchronous conflict check and acts on its result. Declining sends the response at once.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of a pending shift-request card: requester, the shifts involved and the accept/decline actions.
internal class EmployeeRequestsCardContent(
    private val theirs: Shift?,
    private val state: ClockState,
    private val request: ShiftRequest,
    private val mineShift: Shift?,
    private val model: EmployeeViewModel,
    private val en: Boolean,
    private val scope: CoroutineScope,
    private val checkingId: MutableState<String?>,
    private val es: State<EmployeeState>,
    private val acceptConflicts: MutableState<List<ScheduleConflict>>,
    private val acceptCheckFailed: MutableState<Boolean>,
    private val accepting: MutableState<ShiftRequest?>,
) {

    /**
     * Declared as a ColumnScope extension, so the caller must invoke it inside a Column; the
     * content then stacks as its own Column with 10dp gaps.
     */
    @Composable
    fun ColumnScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MemberAvatar(name = request.requesterName, size = 34)
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        request.requesterName,
                        color = Palette.ivory,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A null mineShift means a one-way handover and gets the "take their shift"
                    // subtitle; a non-null one means a two-way exchange.
                    Text(
                        state.s(
                            if (mineShift == null) "מבקש/ת שתיקח/י את המשמרת שלו/ה" else "מבקש/ת להחליף איתך משמרות",
                            if (mineShift == null) "asks you to take their shift" else "asks to exchange shifts with you"),
                        color = Palette.ivory.copy(alpha = 0.55f),
                        fontSize = 12.sp,
                    )
                }
            }
            // The requester's shift may have been deleted since the request was made; then only a
            // notice is shown in its place. The role is computed for the requester, not for the
            // current user.
            if (theirs != null) shiftLine(model, en, state.s("תקבל/י", "You'd take"), theirs, theirs.role(request.requesterUserID))
            else Text(
                state.s("המשמרת כבר לא קיימת", "That shift no longer exists"),
                color = Palette.soft(0.45f), fontSize = 12.sp,
            )
            // The giving line appears only for exchanges, with the role taken relative to
            // model.me.
            if (mineShift != null) shiftLine(model, en, state.s("תיתן/י", "You'd give"), mineShift, mineShift.role(model.me))
            Text(
                state.s("אחרי אישורך הבקשה עוברת לאישור המנהל.",
                    "After you accept, the manager gives the final approval."),
                color = Palette.soft(0.45f), fontSize = 12.sp,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // checkingId is shared between cards, so a card only spins when it holds its own
                // id. For example, with checkingId "r1", card "r2" spins only if es.value.isBusy
                // is true.
                BizPrimaryButton(
                    text = state.s("אשר", "Accept"),
                    icon = Icons.Default.Check,
                    busy = checkingId.value == request.id || es.value.isBusy,
                    enabled = true,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        scope.launch {
                            // checkingId is set before the suspending check and cleared after it,
                            // which keeps the button busy while the check runs.
                            checkingId.value = request.id
                            val conflicts = model.conflictsForAccepting(request)
                            checkingId.value = null
                            // Three outcomes: null means the check could not run; an empty list
                            // accepts straight away with no dialog; a non-empty list stores the
                            // conflicts, clears the failure flag and sets accepting.
                            if (conflicts == null) {
                                // Clears earlier conflicts so only the failure flag is left set
                                // for this attempt; the dialog still opens and says so.
                                acceptConflicts.value = emptyList(); acceptCheckFailed.value = true; accepting.value = request
                            } else if (conflicts.isEmpty()) acceptRequest(model, request)
                            else { acceptCheckFailed.value = false; acceptConflicts.value = conflicts; accepting.value = request }
                        }
                    },
                )
                // Decline has no conflict check, busy state or confirmation step; it calls
                // respondToRequest directly in a new coroutine.
                BizSecondaryButton(
                    text = state.s("סרב", "Decline"),
                    icon = Icons.Default.Close,
                    destructive = true,
                    tint = Palette.red,
                    modifier = Modifier.weight(1f),
                    onClick = { scope.launch { respondToRequest(model, request) } },
                )
            }
        }
    }
}
