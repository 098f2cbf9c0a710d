/*
 * Shows one AssignedRow for each extra assignment in the column, with a hairline between rows. The
 * shared MutableState holders let each row report a user being worked on, an assignment to
 * unassign or a shift request to replace back to the owning screen.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.clock.ClockState

class AssignmentRowsContent(
    private val extras: List<Assignment>,
    private val vm: ManagerViewModel,
    private val state: ClockState,
    private val shift: Shift,
    private val busyUserId: MutableState<String?>,
    private val unassignTarget: MutableState<Assignment?>,
    private val replacing: MutableState<ShiftRequest?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        extras.forEachIndexed { idx, a ->
            AssignedRow(vm, state, shift, a, busyUserId.value,
                remember { { it: Assignment -> unassignTarget.value = it } },
                remember { { it: ShiftRequest -> replacing.value = it } })
            // A divider goes only between rows. With three assignments, dividers follow indices 0
            // and 1, and none follows 2.
            if (idx < extras.size - 1) Hairline()
        }
    }
}
