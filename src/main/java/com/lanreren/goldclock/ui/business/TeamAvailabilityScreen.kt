/*
 * Shows the manager which staff members cannot work on which days of the selected week. The arrows
 * step the week through `ManagerViewModel`, and the collected state supplies the week start, the
 * submissions and the selected day. Managers are left out of the staff list. An empty staff list
 * or no submissions each replaces the cards with their own notice. Staff who have not submitted
 * are listed under a counted header below the cards.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/** The team's availability for the planner's week: who can't work when, and who hasn't submitted. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TeamAvailabilityScreen(model: ManagerViewModel, state: ClockState, onBack: () -> Unit) {
    val ms = model.state.collectAsState().value
    val en = state.isEnglish
    // Managers are excluded here, so both the empty check and the not-submitted list cover
    // non-managers only.
    val staff = model.approvedMembers.filterNot { it.isManager }
    BizScreen(state.s("אילוצי הצוות", "Team availability"), onBack = onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, Modifier.size(28.dp).clickable { model.moveWeek(-1) }, tint = Palette.gold)
            Text(model.cal.weekLabel(ms.weekStart), Modifier.weight(1f), color = Palette.ivory, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(28.dp).clickable { model.moveWeek(1) }, tint = Palette.gold)
        }
        when {
            staff.isEmpty() -> TeamAvailabilityNoMembers(state)
            ms.availability.isEmpty() -> TeamAvailabilityNoSubmissions(state)
            else -> ms.availability.forEach { a ->
                BizCard {
                    Text(model.name(a.userRecordID), color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each unavailable day shows as a red chip, followed by the chips
                        // `TeamAvailabilityChips` adds for the selected day.
                        a.unavailableDayKeys.forEach { BizChip(model.cal.dayLabel(it, en), Palette.red) }
                        TeamAvailabilityChips(a, model.cal, ms.selectedDayKey, en)
                    }
                    if (a.note.isNotEmpty()) Text(a.note, color = Palette.soft(0.6f), fontSize = 12.sp)
                }
            }
        }
        // Staff are matched to submissions by `userRecordID`. With 5 staff and 3 matching
        // submissions, the header count shows "2".
        val notSubmitted = staff.filter { m -> ms.availability.none { it.userRecordID == m.userRecordID } }
        // With no submissions, the empty state above already says so, so the list is shown only
        // when someone has submitted.
        if (notSubmitted.isNotEmpty() && ms.availability.isNotEmpty()) {
            BizSectionHeader(state.s("לא הגישו", "NOT SUBMITTED"), count = notSubmitted.size.toString())
            BizCard { with(NotSubmittedColumnContent(notSubmitted, state)) { invoke() } }
        }
    }
}
