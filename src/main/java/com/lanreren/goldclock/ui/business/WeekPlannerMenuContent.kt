/*
 * Builds the week planner's two dropdown menus and its export. A shift's menu and the week menu
 * each close themselves by resetting their own MutableState when an item is clicked. Each item
 * then passes its action on, either by setting shared state (the sheet, the delete or cancel
 * target, or the copy confirmation) or by calling the view model. Exporting sorts the shifts,
 * renders a PDF or PNG and shares it. Any exception during export becomes an error on the view
 * model.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanreren.goldclock.business.BusinessError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.clock.ClockState

/**
 * Every item first clears shiftMenu and then sets exactly one other holder. The caller owns these
 * holders and reacts to the new values.
 */
internal class ShiftMenuContent(
    private val shift: Shift,
    private val state: ClockState,
    private val shiftMenu: MutableState<Shift?>,
    private val sheet: MutableState<PlannerSheet?>,
    private val toDelete: MutableState<Shift?>,
    private val toCancel: MutableState<Shift?>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // The editor sheet receives the whole shift with a null second argument, while the assign
    // sheet receives only the shift's id.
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
    // Only a DRAFT shift offers deletion and only a PUBLISHED one offers cancelling. Any other
    // status shows just Edit and Assign.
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

/**
 * Each helper returns a composable lambda, which is the shape the text slot of DropdownMenuItem
 * takes. The label comes from state.s, which picks from the Hebrew and English pair.
 */
private fun EditMenuText(state: ClockState): @Composable () -> Unit = { Text(state.s("עריכה", "Edit")) }
private fun AssignMenuText(state: ClockState): @Composable () -> Unit = { Text(state.s("שיבוץ", "Assign")) }
private fun DeleteMenuText(state: ClockState): @Composable () -> Unit = { Text(state.s("מחק טיוטה", "Delete draft")) }
private fun CancelMenuText(state: ClockState): @Composable () -> Unit = { Text(state.s("בטל משמרת", "Cancel shift")) }

/** The week's overflow menu: note to staff, templates, copy, standing shifts and sharing. */
@Composable
internal fun ColumnScope.WeekPlannerMenuContent(
    msState: State<ManagerState>, hasPlan: Boolean, scope: CoroutineScope, model: ManagerViewModel, en: Boolean,
    ctx: Context, state: ClockState, menu: MutableState<Boolean>, sheet: MutableState<PlannerSheet?>, confirmCopy: MutableState<Boolean>,
) {
    // Pairs the label chosen by state.s with its action, so the list below holds ready-made text
    // alongside each action.
    fun item(he: String, english: String, action: () -> Unit) = Pair(state.s(he, english), action)
    // listOfNotNull drops the standing-shifts entry when hasPlan is false, which leaves five
    // items. Each click closes the menu before running its action, and the fill is launched in the
    // caller's coroutine scope.
    listOfNotNull(
        item("הערה לעובדים ודדליין", "Note to staff and deadline") { sheet.value = PlannerSheet.Note },
        item("הוסף מתבנית", "Add from template") { sheet.value = PlannerSheet.Templates },
        item("העתק שבוע קודם", "Copy last week") { confirmCopy.value = true },
        if (hasPlan) item("מלא לפי המשמרות הקבועות", "Fill from the standing shifts") { scope.launch { model.fillWeekFromStandingShifts() } } else null,
        item("שתף כ-PDF", "Share as PDF") { shareWeek(ctx, model, msState.value, en, true) },
        item("שתף כתמונה", "Share as image") { shareWeek(ctx, model, msState.value, en, false) },
    ).forEach { (label, action) ->
        DropdownMenuItem(text = { Text(label) }, onClick = { menu.value = false; action() })
    }
}

/** Exports the week's shifts, by start time, as a PDF or an image and opens the share sheet. */
internal fun shareWeek(ctx: Context, vm: ManagerViewModel, ms: ManagerState, english: Boolean, pdf: Boolean) {
    // Sorting by startTime fixes the export's order whatever order ms.shifts has, so a 07:00 shift
    // always precedes a 14:00 one.
    val sorted = ms.shifts.sortedBy { it.startTime }
    // The file name is a language-specific prefix plus weekKey, with .pdf or .png appended below,
    // giving for example Schedule-<weekKey>.pdf.
    val base = (if (english) "Schedule-" else "לוח-משמרות-") + vm.weekKey
    // Any Exception thrown while building or sharing the file is caught here rather than
    // propagated.
    try {
        if (pdf) shareFile(ctx, SchedulePDF.makeWeekPDF(ctx, vm.business, ms.schedule, sorted, { vm.name(it) }, english, "$base.pdf"), "application/pdf", vm.business.name)
        else shareFile(ctx, SchedulePDF.makeWeekImage(ctx, vm.business, ms.schedule, sorted, { vm.name(it) }, english, "$base.png"), "image/png", vm.business.name)
    } catch (e: Exception) {
        // The failure message follows the english flag, matching the language used for the file
        // name.
        vm.setError(BusinessError.Unknown(if (english) "Couldn't save the file. Please try again." else "שמירת הקובץ נכשלה. נסה שוב."))
    }
}
