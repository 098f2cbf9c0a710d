/*
 * Renders the manager's request inbox as a stack of sections: off-schedule sessions, an
 * empty-state placeholder, requests ready for approval, swaps still waiting on a co-worker, and a
 * collapsible history. The caller passes the lists already split into these groups, and this class
 * only lays them out. Row actions just store the chosen request in the MutableState holders the
 * caller owns. Apart from the history toggle, nothing here reads those holders back, so any
 * follow-up such as a dialog must be driven from outside by watching them.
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
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the inbox needs as constructor values. The pending list is used only to decide
 * whether to show the empty placeholder, while ready, waiting and resolved each feed their own
 * section.
 */
class RequestsInboxViewContent(
    private val vm: ManagerViewModel,
    private val pending: List<ShiftRequest>,
    private val state: ClockState,
    private val ready: List<ShiftRequest>,
    private val waiting: List<ShiftRequest>,
    private val resolved: List<ShiftRequest>,
    private val en: Boolean,
    private val scope: CoroutineScope,
    private val ms: State<ManagerState>,
    private val approving: MutableState<ShiftRequest?>,
    private val rejecting: MutableState<ShiftRequest?>,
    private val rejectNote: MutableState<String>,
    private val picking: MutableState<ShiftRequest?>,
    private val opening: MutableState<ShiftRequest?>,
    private val showHistory: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(top = 4.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Shifts clocked in with no schedule, counted only once approved
            val unplannedAwaiting = vm.unplannedAwaiting
            // The whole section, header included, is skipped when the list is empty. Each session
            // gets a highlighted card that receives the view model, scope and manager state so it
            // can act on the session itself.
            if (unplannedAwaiting.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BizSectionHeader(
                        state.s("משמרות מחוץ ללוח", "OFF-SCHEDULE SHIFTS"),
                        state.s(
                            "עובדים שהפעילו שעון בלי משמרת. נספרות רק אחרי אישור",
                            "Staff who clocked in with no shift. Counted only once approved",
                        ),
                    )
                    unplannedAwaiting.forEach { s ->
                        BizCard(highlight = true) {
                            UnplannedSessionCard(vm, s, en, state, scope, ms)
                        }
                    }
                }
            }
            // The placeholder appears only when both the pending list and the off-schedule list
            // are empty. Either list being non-empty hides it.
            if (pending.isEmpty() && unplannedAwaiting.isEmpty()) {
                BizEmptyState(
                    Icons.Default.Inbox,
                    state.s("אין בקשות ממתינות", "No pending requests"),
                    state.s(
                        "משמרות שעובדים החזירו ובקשות החלפה יופיעו כאן.",
                        "Shifts staff give back and swap requests will show up here.",
                    ),
                )
            }
            if (ready.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The subtitle is the count of ready requests, so three items show "3".
                    BizSectionHeader(
                        state.s("ממתינות לאישורך", "AWAITING YOUR APPROVAL"),
                        ready.size.toString(),
                    )
                    // Each callback is remembered with the request as key. It stays the same
                    // object across recompositions and is rebuilt only when that row's request
                    // changes.
                    ready.forEach { r ->
                        val onApprove = remember(r) { { approving.value = r } }
                        // The note is reset to an empty string at the same moment the request is
                        // chosen. This way text typed for an earlier rejection is not carried into
                        // this one.
                        val onReject = remember(r) { { rejecting.value = r; rejectNote.value = "" } }
                        val onPick = remember(r) { { picking.value = r } }
                        val onOpen = remember(r) { { opening.value = r } }
                        // Passing true with all four callbacks gives these rows their full set of
                        // actions.
                        RequestRow(vm, state, r, true, onApprove, onReject, onPick, onOpen)
                    }
                }
            }
            if (waiting.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BizSectionHeader(
                        state.s("ממתינות לעמית/ה", "WAITING FOR THE CO-WORKER"),
                        state.s(
                            "החלפה מגיעה אליך רק אחרי שהעמית/ה מאשר/ת",
                            "A swap reaches you once the co-worker accepts",
                        ),
                    )
                    waiting.forEach { r ->
                        // No approve action here; reject starts with a cleared note
                        val onCancel = remember(r) { { rejecting.value = r; rejectNote.value = "" } }
                        // Passing false, a no-op approve and null pick/open leaves only the
                        // reject-style callback active for swaps the co-worker has not yet
                        // accepted.
                        RequestRow(vm, state, r, false, {}, onCancel, null, null)
                    }
                }
            }
            // Resolved requests sit under a header that toggles the history list
            if (resolved.isNotEmpty()) {
                // The local delegate reads and writes the caller's MutableState. Because of that,
                // the expanded or collapsed choice lives outside this class and survives
                // recomposition here.
                var showHistory by showHistory
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        Modifier.fillMaxWidth().clickable { showHistory = !showHistory },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Weight 1 lets the header take all the leftover width, which pushes the
                        // arrow icon to the far end of the row.
                        Box(Modifier.weight(1f)) {
                            BizSectionHeader(
                                state.s("היסטוריה", "HISTORY"),
                                resolved.size.toString(),
                            )
                        }
                        // The arrow points up while the list is open and down while it is closed.
                        // It has no content description, so the header row is what carries the
                        // meaning.
                        Icon(
                            if (showHistory) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            contentDescription = null, Modifier.size(16.dp),
                            tint = Palette.ivory.copy(alpha = 0.5f),
                        )
                    }
                    if (showHistory) {
                        // Only the first 30 resolved requests are drawn, while the header still
                        // shows the full count. With 45 resolved, the header says 45 and 30 rows
                        // appear.
                        resolved.take(30).forEach { r ->
                            Box(Modifier.alpha(0.75f)) {
                                // History rows are dimmed, and every action callback is a no-op or
                                // null, so they are shown for reading only.
                                RequestRow(vm, state, r, false, {}, {}, null, null)
                            }
                        }
                    }
                }
            }
        }
    }

}
