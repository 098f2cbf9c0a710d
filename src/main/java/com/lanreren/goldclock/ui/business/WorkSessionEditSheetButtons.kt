/*
 * Shows the approval step for a work session that was not on the schedule, inside a card's column.
 * A bilingual notice and a spacer sit above a row holding two buttons, Approve and Reject. Each
 * button launches a coroutine on the given scope that passes the session to model.decideUnplanned
 * with its choice. The sheet closes only when that call returns true. The busy flag in msDelegate
 * is read during composition, so the Approve button redraws whenever the view model's state
 * changes.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All inputs arrive through the constructor, so invoke needs only the enclosing column scope.
 */
internal class WorkSessionEditSheetButtons(
    private val state: ClockState,
    private val scope: CoroutineScope,
    private val model: ManagerViewModel,
    private val session: WorkSession,
    private val onClose: () -> Unit,
    private val msDelegate: State<ManagerState>,
) {
    @Composable
    operator fun invoke(bizCard: ColumnScope) {
        with(bizCard) {
            Text(
                state.s(
                    "המשמרת הזו לא הייתה בלוח. היא לא נספרת עד שתאשר/י אותה.",
                    "This shift wasn't on the schedule. It doesn't count until you approve it.",
                ),
                color = Palette.ivory,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Approve shows a busy indicator and is disabled while isBusy is set, so a second
                // tap cannot start another decision before the first one ends.
                BizPrimaryButton(
                    text = state.s("אשר", "Approve"),
                    icon = Icons.Default.Check,
                    busy = msDelegate.value.isBusy,
                    enabled = !msDelegate.value.isBusy,
                    fullWidth = true,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        scope.launch {
                            // If the call returns false, the sheet stays open and the user can try
                            // again.
                            if (model.decideUnplanned(session, approve = true)) onClose()
                        }
                    },
                )
                // Reject receives no busy or enabled value, so it stays clickable while an
                // approval is in progress.
                BizSecondaryButton(
                    text = state.s("דחה", "Reject"),
                    icon = Icons.Default.Close,
                    fullWidth = true,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        scope.launch {
                            if (model.decideUnplanned(session, approve = false)) onClose()
                        }
                    },
                )
            }
        }
    }
}
