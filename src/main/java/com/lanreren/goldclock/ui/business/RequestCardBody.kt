/*
 * Draws the body of one shift request card. A top row holds a chip for the request type, a chip
 * for its status and, while the request is pending, a Cancel link. Below it come optional lines
 * for the shift, the swap partner and the manager's note. Every label goes through state.s with a
 * Hebrew and an English text. Tapping Cancel only writes the request into the caller's cancelling
 * state, so the caller that reads that state does the confirming and the actual cancel.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.model.RequestType
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

@Composable
fun ColumnScope.RequestCardBody(
    shiftById: Shift?,
    state: ClockState,
    model: EmployeeViewModel,
    request: ShiftRequest,
    cancelling: MutableState<ShiftRequest?>,
    enabled: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A DROP request gets the red give-back chip, and every other request type is labelled
            // a swap.
            BizChip(
                state.s(if (request.type == RequestType.DROP) "החזרת משמרת" else "החלפה",
                        if (request.type == RequestType.DROP) "Given back" else "Swap"),
                if (request.type == RequestType.DROP) Palette.red else Palette.info,
                true,
            )
            when (request.status) {
                // For pending swaps the co-worker checks come first. A targetAccepted of 0 shows
                // "waiting" even when targetDeclined is also set, and the chip reads "waiting for
                // the manager" only after both checks fail.
                RequestStatus.PENDING -> if (request.isSwap && request.targetAccepted == 0) BizChip(
                    state.s("ממתין לעמית/ה", "Waiting for co-worker"), Palette.warn, icon = Icons.Default.HourglassEmpty)
                else if (request.isSwap && request.targetDeclined) BizChip(
                    state.s("העמית/ה סירב/ה", "Co-worker declined"), Palette.red)
                else BizChip(
                    state.s("ממתין למנהל", "Waiting for manager"), Palette.warn, icon = Icons.Default.HourglassEmpty)
                RequestStatus.APPROVED -> BizChip(state.s("אושר", "Approved"), Palette.ok, icon = Icons.Default.Check)
                RequestStatus.REJECTED -> BizChip(state.s("נדחה", "Declined"), Palette.red)
                RequestStatus.CANCELLED -> BizChip(state.s("בוטל", "Cancelled"), Palette.bronze)
            }
            // The weighted spacer pushes the Cancel link to the far end of the row.
            Spacer(Modifier.weight(1f))
            if (request.isPending) Text(
                state.s("בטל", "Cancel"),
                color = Palette.ivory.copy(0.6f),
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable {
                    // This only marks the request for cancelling, and nothing is cancelled here.
                    cancelling.value = request
                },
            )
        }
        // The shift line is drawn only when shiftById is not null. Its role comes from the shift
        // for model.me, then from the request's own role, and an empty role becomes null.
        shiftById?.let { offered ->
            shiftLine(model, enabled, state.s("משמרת", "Shift"), offered,
                      offered.role(model.me) ?: request.role.ifEmpty { null })
        }
        if (request.isSwap) Text(
            state.s("עם: ${request.targetName}", "With: ${request.targetName}"),
            color = Palette.ivory.copy(0.6f), fontSize = 12.sp,
        )
        // The note line appears only when managerNote is not empty.
        if (request.managerNote.isNotEmpty()) Text(
            state.s("הערת המנהל: ", "Manager's note: ") + request.managerNote,
            color = Palette.ivory.copy(0.55f), fontSize = 12.sp,
        )
    }
}
