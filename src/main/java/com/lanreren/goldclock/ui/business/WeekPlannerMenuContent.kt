package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.clock.ClockState

/**
 * Menu entries for one shift; each action first closes the menu by clearing shiftMenu, then hands
 * the shift to a sheet or confirmation state.
 */
private class WeekPlannerMenuContent(
    private val shift: Shift,
    private val state: ClockState,
    private val shiftMenu: MutableState<Shift?>,
    private val sheet: MutableState<PlannerSheet?>,
    private val toDelete: MutableState<Shift?>,
    private val toCancel: MutableState<Shift?>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    DropdownMenuItem(
        text = EditMenuText(state),
        onClick = {
          shiftMenu.value = null
          sheet.value = PlannerSheet.Editor(shift, null)
        },
    )
    DropdownMenuItem(
        text = AssignMenuText(state),
        onClick = {
          shiftMenu.value = null
          sheet.value = PlannerSheet.Assign(shiftID = shift.id)
        },
    )
    // Only a draft shift can be deleted and only a published one cancelled; any other status
    // offers just edit and assign.
    when (shift.status) {
      ShiftStatus.DRAFT ->
          DropdownMenuItem(
              text = DeleteMenuText(state),
              onClick = {
                shiftMenu.value = null
                toDelete.value = shift
              },
          )
      ShiftStatus.PUBLISHED ->
          DropdownMenuItem(
              text = CancelMenuText(state),
              onClick = {
                shiftMenu.value = null
                toCancel.value = shift
              },
          )
      else -> Unit
    }
  }
}
