/*
 * Renders the editing sheet for a single business member. The editable values live in MutableState
 * holders passed in by the caller: each picker writes its new value straight back into its holder,
 * and the save button hands those holders to saveMemberChanges inside a coroutine. Whether the
 * member is the owner decides the layout. An owner gets only the wage card, roles and max hours,
 * plus a read-only notice. Anyone else also gets the level, doubles, wage and wage-start editors
 * and a remove button.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This class keeps no state of its own. Flags such as isOwner, wageChanged, canSave and
 * memberChanged are fixed for this instance, while the editable fields are shared MutableState
 * holders that the caller must keep across recompositions.
 */
internal class MemberEditSheetContent(
    private val isOwner: Boolean,
    private val state: ClockState,
    private val model: ManagerViewModel,
    private val wageChanged: Boolean,
    private val canSave: Boolean,
    private val scope: CoroutineScope,
    private val member: BusinessMember,
    private val memberChanged: Boolean,
    private val onClose: () -> Unit,
    private val ordered: List<String>,
    private val roles: MutableState<Set<String>>,
    private val level: MutableState<StaffLevel>,
    private val maxHours: MutableState<Double>,
    private val doubles: MutableState<Boolean>,
    private val wage: MutableState<String>,
    private val wageStart: MutableState<WageStart>,
    private val ms: State<ManagerState>,
    private val confirmRemove: MutableState<Boolean>,
) {
    /**
     * Reading each holder's value here makes the sheet recompose whenever a picker writes a new
     * value into it.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) { Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {

        // The same isOwner flag goes to both the card and its content, so the summary at the top
        // can differ for the owner.
        BizCard(isOwner) {
            WageCardContent(member, state, isOwner)
        }

        // The options come from model.business.roles, and the callback replaces the whole selected
        // set rather than toggling a single entry.
        RolePicker(state, model.business.roles, roles.value) { roles.value = it }

        // The owner's level is not shown as a selectable option.
        if (!isOwner) LevelPicker(level.value) { level.value = it }

        // The stepper gets the member's current hours along with the business-wide maxWeeklyHours
        // value.
        MaxHoursStepper(state, maxHours.value, model.business.maxWeeklyHours) { maxHours.value = it }

        // For the owner, this block and the level picker are skipped, so saving still passes the
        // holders but leaves their values as the caller set them.
        if (!isOwner) {
            DoublesToggle(state, doubles.value) { doubles.value = it }
            WageFieldView(state, wage.value) { wage.value = it }
            // The start picker is only relevant when the wage changed.
            if (wageChanged) {
                // Because wageChanged is a constructor value, the picker only appears or
                // disappears when the caller builds this content again with a new flag.
                WageStartPicker(state, wageStart.value) { wageStart.value = it }
            }
        }

        // Saves the edited member settings.
        BizPrimaryButton(
            text = state.s("שמור שינויים", "Save changes"),
            icon = Icons.Default.Check,
            busy = ms.value.isBusy,
            enabled = canSave,
        ) {
            // The holders themselves are passed, not their values, so the save reads whatever they
            // contain when the coroutine runs. The button's busy state comes from ms.value.isBusy.
            scope.launch {
                saveMemberChanges(wageChanged, member, model, memberChanged, state, onClose,
                    ordered, wage, wageStart, maxHours, doubles, level)
            }
        }

        // The owner can't be removed; a read-only notice is shown instead.
        if (isOwner) {
            // The notice replaces the remove button, so the owner has no removal control in this
            // sheet.
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Palette.gold.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.Default.WorkspacePremium, null, Modifier.size(16.dp), tint = Palette.gold)
                Text(
                    state.s(
                        "זה החשבון המנהל של העסק — לא ניתן להסיר אותו.",
                        "This is the business owner — it can't be removed.",
                    ),
                    color = Palette.ivory.copy(alpha = 0.55f),
                    fontSize = 12.sp,
                )
            }
        } else {
            Column(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Pressing the button only sets the confirmRemove flag to true; no removal happens
                // in this class.
                BizDestructiveButton(
                    text = state.s("הסר מהעסק", "Remove from business"),
                    icon = Icons.Default.PersonRemove,
                ) { confirmRemove.value = true }
                // This caption sits under the remove button and explains the effects of removal
                // before the user confirms.
                Text(
                    state.s(
                        "הסרה מבטלת שיבוצים עתידיים והעובד לא יראה יותר את הלוח.",
                        "Removing cancels future assignments and hides the schedule from them.",
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    color = Palette.soft(0.4f),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    }
}
