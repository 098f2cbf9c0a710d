/*
 * Renders the manager's detail sheet for one shift. A null shift gets a not-found state. Otherwise
 * the sheet shows a summary card, a cancellation banner, per-role assignment cards, a list of
 * assignments whose role has left the requirements, a reinforcement section and the action
 * buttons. The buttons and callbacks wired here do no work themselves; each one writes to one of
 * the caller-owned MutableState holders, so the owner of those holders decides what follows. All
 * visible text comes as a Hebrew and English pair chosen through state.s.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/**
 * shift is null when it could not be found. The MutableState parameters are shared with the
 * caller: busyUserID is read and passed down, and the others are only written on taps.
 */
internal class ShiftAssignmentSheetContent(
  private val shift: Shift?,
  private val state: ClockState,
  private val vm: ManagerViewModel,
  private val en: Boolean,
  private val busyUserID: MutableState<String?>,
  private val pickerRole: MutableState<String?>,
  private val unassignTarget: MutableState<Assignment?>,
  private val replacing: MutableState<ShiftRequest?>,
  private val showEditor: MutableState<Boolean>,
  private val showDeleteConfirm: MutableState<Boolean>,
  private val showCancelConfirm: MutableState<Boolean>
) {
  @Composable
  fun Content() {
    val s = shift
    // The null check lets s be used as a non-null Shift for the rest of the sheet.
    if (s == null) {
      BizEmptyState(
        icon = Icons.Default.EventBusy,
        title = state.s("המשמרת לא נמצאה", "Shift not found"),
        message = state.s(
          "ייתכן שהיא נמחקה או שהשבוע השתנה.",
          "It may have been deleted or the week changed."
        )
      )
    } else {
      Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {

        // The card is highlighted only for a shift that is published and still active, so drafts
        // and cancelled shifts render plain.
        BizCard(highlight = s.isPublished && !s.isCancelled) { ShiftSummary(vm, s, en, state) }

        if (s.isCancelled) {
          Row(
            Modifier.fillMaxWidth()
              .background(Palette.red.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
              .border(1.dp, Palette.red.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
              .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
          ) {
            Icon(
              Icons.Default.Block, null, Modifier.size(18.dp),
              tint = Palette.red
            )
            Text(
              state.s(
                "המשמרת בוטלה. אי אפשר לשבץ אליה עובדים.",
                "This shift was cancelled. Staff can no longer be assigned to it."
              ),
              color = Palette.ivory.copy(alpha = 0.85f),
              fontSize = 13.sp
            )
          }
        }

        // With no requirements there are no role cards and no filled-slot count. Existing
        // assignments still reach the other-assignments list below, because every one of them
        // counts as an orphan.
        if (s.requirements.isEmpty()) {
          BizCard {
            BizEmptyState(Icons.Default.EventBusy, "", "")
          }
        } else {
          Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The filled count is capped at the required total, so over-staffing never reads as
            // more than full. For example, with 3 required and 5 assigned the header shows 3 of 3.
            BizSectionHeader(
              state.s("שיבוץ לפי תפקיד", "ASSIGNMENT BY ROLE"),
              state.s(
                "${
                  minOf(
                    s.totalRequired,
                    s.totalAssigned
                  )
                } מתוך ${s.totalRequired} משבצות מאוישות",
                "${minOf(s.totalRequired, s.totalAssigned)} of ${s.totalRequired} slots filled"
              )
            )
            // Each requirement gets its own card. onAdd stores that card's role in pickerRole, so
            // whoever opens the picker knows which role is being filled.
            s.requirements.forEach { req ->
              RoleCard(
                model = vm,
                state = state,
                shift = s,
                requirement = req,
                busyUserID = busyUserID.value,
                onAdd = { pickerRole.value = req.role },
                onUnassign = { unassignTarget.value = it },
                onReplace = { replacing.value = it }
              )
            }
          }
        }

        // Assignments whose role is no longer among the shift's requirements
        val orphans = s.assignments.filter { a -> s.requirements.none { it.role == a.role } }
        // For example, with requirements for cook and waiter, an assignment with the role host
        // appears only here and never in a RoleCard.
        if (!orphans.isEmpty()) {
          Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            BizSectionHeader(
              state.s("שיבוצים נוספים", "OTHER ASSIGNMENTS"),
              state.s("תפקידים שכבר לא נדרשים במשמרת", "Roles no longer required on this shift")
            )
            BizCard(padding = 0) {
              OtherAssignmentsContent(orphans, vm, state, s, busyUserID, unassignTarget, replacing)
            }
          }
        }

        // Reinforcement is hidden once the shift is cancelled, which matches the banner saying
        // staff can no longer be assigned.
        if (!s.isCancelled) { ReinforcementSection(vm, state, s) }

        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
          if (!s.isCancelled) {
            BizSecondaryButton(
              state.s("ערוך משמרת", "Edit shift"),
              icon = Icons.Default.Edit
            ) { showEditor.value = true }
          }
          // The when covers all three statuses. A cancelled shift also skips the edit button
          // above, so it ends up with no actions at all.
          when (s.status) {
            ShiftStatus.PUBLISHED -> BizDestructiveButton(
              state.s("בטל משמרת", "Cancel shift"),
              icon = Icons.Default.Close
            ) {
              // This button only raises the confirmation flag; nothing is cancelled until the
              // caller acts on it.
              showCancelConfirm.value = true
            }
            ShiftStatus.DRAFT -> BizDestructiveButton(
              state.s("מחק טיוטה", "Delete draft"),
              icon = Icons.Default.Delete
            ) {
              // Deleting is offered only for drafts. Like cancel, it just sets a flag for the
              // caller to confirm.
              showDeleteConfirm.value = true
            }
            ShiftStatus.CANCELLED -> Unit
          }
        }
      }
    }
  }
}
