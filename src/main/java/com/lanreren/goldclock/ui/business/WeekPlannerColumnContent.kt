package com.lanreren.goldclock.ui.business

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.CoroutineScope

/**
 * ColumnScope content of the week planner's top card: status chips, the overflow
 * menu, the schedule note and constraints deadline, and the publish / add buttons.
 */
internal class WeekPlannerColumnContent(
    private val model: ManagerViewModel,
    private val state: ClockState,
    private val en: Boolean,
    private val msState: androidx.compose.runtime.State<ManagerState>,
    private val menu: MutableState<Boolean>,
    private val hasPlan: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val sheet: MutableState<PlannerSheet?>,
    private val confirmCopy: MutableState<Boolean>,
    private val confirmPublish: MutableState<Boolean>,
) {

    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (model.isPublished) {
                    val s = state.s("פורסם", "Published")
                    val schedule = msState.value.schedule
                    val pc = schedule?.publishCount ?: 0
                    // A missing schedule counts as zero publishes, and the count suffix only
                    // appears above one, so 3 publishes reads "Published ×3" while a single
                    // publish reads just "Published".
                    BizChip(text = s + (if (pc > 1) " ×$pc" else ""), tint = Palette.ok, true, icon = Icons.Default.Check)
                    // The draft chip sits beside the published chip, so staff-visible content and
                    // pending unpublished edits are shown together; it is hidden at zero drafts.
                    if (model.draftCount > 0)
                        BizChip(
                            text = bizCount(model.draftCount, "טיוטה אחת", "טיוטות", "draft", "drafts", en),
                            tint = Palette.bronze,
                        )
                } else {
                    BizChip(
                        text = state.s("טיוטה — העובדים לא רואים", "Draft — staff can't see it"),
                        tint = Palette.bronze,
                        icon = Icons.Default.VisibilityOff,
                    )
                }
                // The weighted spacer takes the leftover width, pushing the overflow button to the
                // row's far end whatever chips are shown.
                Spacer(Modifier.weight(1f))
                Box {
                    // The clip comes before clickable so the ripple stays circular. The padding
                    // comes after it so the whole 34dp circle is the touch target while the glyph
                    // is inset.
                    Icon(
                        Icons.Default.MoreHoriz, null, tint = Palette.gold,
                        modifier = Modifier
                            .size(34.dp).clip(CircleShape)
                            .clickable { menu.value = true }
                            .padding(6.dp),
                    )
                    // Menu visibility lives in shared state. Dismissing must reset it, or the menu
                    // could not be reopened after an outside tap.
                    DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                        WeekPlannerMenuContent(msState, hasPlan, scope, model, en, ctx, state, menu, sheet, confirmCopy)
                    }
                }
            }
            val schedule = msState.value.schedule
            if (schedule != null) {
                // An empty note renders nothing rather than leaving a blank line in the spaced
                // column.
                if (schedule.note.isNotEmpty())
                    Text(schedule.note, color = Palette.ivory.copy(alpha = 0.75f), fontSize = 13.sp)
                val dl = schedule.constraintsDeadline
                if (dl != null)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Schedule, null, tint = Palette.gold, modifier = Modifier.size(12.dp))
                        Text(state.s("אילוצים עד", "Constraints by"), color = Palette.ivory.copy(alpha = 0.6f), fontSize = 12.sp)
                        // Day and time are rendered left-to-right so the deadline stays readable
                        // inside a right-to-left Hebrew layout.
                        LTRText(model.cal.dayLabel(dl, en) + " " + model.cal.timeString(dl), 12, FontWeight.SemiBold, Palette.ivory.copy(alpha = 0.8f))
                    }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // There are three labels. "Publish changes" is used when published with pending
                // drafts, "Re-publish" when published with none, and "Publish schedule" when never
                // published.
                val label =
                    if (model.isPublished)
                        if (model.draftCount > 0) state.s("פרסם שינויים", "Publish changes")
                        else state.s("פרסם שוב", "Re-publish")
                    else state.s("פרסם לוח", "Publish schedule")
                // Publishing needs at least one shift and an active business. The click only
                // raises the confirmation flag and never publishes directly.
                BizPrimaryButton(
                    text = label,
                    icon = Icons.Default.Send,
                    busy = msState.value.isBusy,
                    enabled = msState.value.shifts.isNotEmpty() && model.business.isActive,
                    isNavy = true,
                    modifier = Modifier.weight(1f),
                    onClick = { confirmPublish.value = true },
                )
                // The editor opens with null as its first argument and the currently selected day,
                // so a new entry starts on the day the user is viewing.
                BizSecondaryButton(
                    text = state.s("הוסף", "Add"),
                    icon = Icons.Default.Add,
                    true,
                    modifier = Modifier.width(110.dp),
                ) { sheet.value = PlannerSheet.Editor(null, msState.value.selectedDayKey) }
            }
        }
    }
}
