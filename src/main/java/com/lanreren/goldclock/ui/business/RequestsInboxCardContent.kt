/*
 * Renders the card for one pending unplanned work session. It shows the worker's name, the worked
 * hours, the day and time range, and approve and reject buttons. UnplannedSessionCard builds the
 * private class from its arguments and calls Content right away. Both buttons launch
 * ManagerViewModel.decideUnplanned in the given scope, and the shared ManagerState busy flag gates
 * only the approve button.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Card body for one pending unplanned session: worker, hours, time range and approve / reject buttons. */
private class RequestsInboxCardContent(
    private val model: ManagerViewModel,
    private val session: WorkSession,
    private val en: Boolean,
    private val state: ClockState,
    private val scope: CoroutineScope,
    private val ms: androidx.compose.runtime.State<ManagerState>
) {
    /**
     * Content reads ms.value during composition, so a change in the busy flag recomposes the
     * buttons.
     */
    @Composable fun Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name gets weight 1f, so it fills the spare width and pushes the hours text
                // to the row's end.
                Text(
                    model.name(session.userRecordID),
                    color = Palette.ivory,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // Dividing by the Double 3600.0 keeps the fraction, so 5400 seconds becomes 1.5
                // hours before formatting.
                Text(
                    DurationFormat.hours(session.workedSeconds / 3600.0, en),
                    color = Palette.goldSoft,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // A null endTime leaves nothing after the en dash, so an open session reads like "day
            // · 09:00–".
            LTRText(
                "${model.cal.dayLabel(session.startTime, en)} · ${model.cal.timeString(session.startTime)}–${
                    session.endTime?.let { model.cal.timeString(it) } ?: ""
                }",
                12,
                color = Palette.soft(0.6f)
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // While isBusy is set, approve shows its busy state and is disabled. Reject
                // receives neither flag, so it stays clickable.
                BizPrimaryButton(
                    text = state.s("\u05d0\u05e9\u05e8", "Approve"),
                    icon = Icons.Default.Check,
                    busy = ms.value.isBusy,
                    enabled = !ms.value.isBusy,
                    destructive = false,
                    onClick = { scope.launch { model.decideUnplanned(session, true) } },
                    modifier = Modifier.weight(1f)
                )
                // The false argument marks a rejection. Approve passes true for the same session.
                BizSecondaryButton(
                    text = state.s("\u05d3\u05d7\u05d4", "Reject"),
                    icon = Icons.Default.Close,
                    destructive = true,
                    onClick = { scope.launch { model.decideUnplanned(session, false) } },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * A new RequestsInboxCardContent is created on every composition, so it holds no state between
 * recompositions.
 */
@Composable
internal fun UnplannedSessionCard(vm: ManagerViewModel, s: WorkSession, en: Boolean, state: ClockState, scope: CoroutineScope, ms: androidx.compose.runtime.State<ManagerState>) =
    RequestsInboxCardContent(vm, s, en, state, scope, ms).Content()
