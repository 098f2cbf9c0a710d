package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.ui.Palette

/**
 * The OVERVIEW tab: who works now, today's published shifts, this week's coverage, what waits for
 * the manager, the team chat and the leaderboard switch.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ManagerOverview(
    model: ManagerViewModel,
    earnings: EarningsViewModel,
    state: ClockState,
    onOpenSetup: () -> Unit,
    onGoTab: (ManagerTab) -> Unit,
    onGoPlanner: (String?) -> Unit,
    onOpenMore: (ManagerMoreRoute) -> Unit,
    onOpenInbox: () -> Unit,
) {
    model.state.collectAsState().value
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (model.business.shiftPlan == null) {
            BizPrimaryButton(state.s("הגדרת משמרות קבועות", "Set up standing shifts"), Icons.Default.AutoAwesome, onClick = onOpenSetup)
        }
        val working = model.workingNow
        if (working.isNotEmpty()) {
            BizSectionHeader(state.s("עובדים עכשיו", "WORKING NOW"), working.size.toString())
            working.forEach { w ->
                Text(model.name(w.userRecordID) + " · " + model.cal.timeString(w.startTime),
                    Modifier.clickable { onOpenMore(ManagerMoreRoute.Member(w.userRecordID)) }, color = Palette.ivory, fontSize = 14.sp)
            }
        }
        BizSectionHeader(state.s("היום", "TODAY"), model.todayShifts.size.toString())
        BizCard {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (model.todayShifts.isEmpty()) ManagerOverviewNoShiftsContent(model, state)
                model.todayShifts.forEach { shift ->
                    Column(Modifier.fillMaxWidth().clickable { onGoPlanner(shift.dayKey) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(model.cal.timeRangeString(shift.startTime, shift.endTime) + " " + shift.customLabel,
                            color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { ManagerAssignmentChips(shift, model) }
                    }
                }
            }
        }
        val coverage = model.currentWeekCoverage
        BizCard(modifier = Modifier.clickable { onGoPlanner(null) }) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(state.s("כיסוי השבוע", "This week's coverage"), color = Palette.gold, fontSize = 13.sp)
                Text("${coverage.filledSlots}/${coverage.totalSlots}", color = Palette.ivory, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                if (!model.isCurrentWeekPublished && model.currentWeekDrafts > 0) Text(
                    bizCount(model.currentWeekDrafts, "טיוטה אחת", "טיוטות", "draft", "drafts", state.isEnglish),
                    color = Palette.bronze, fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    UnassignedChips(coverage, model)(this)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BizSecondaryButton(state.s("בקשות", "Requests") + " · " + (model.readyRequests.size + model.unplannedAwaiting.size),
                modifier = Modifier.weight(1f), onClick = { onGoTab(ManagerTab.REQUESTS) })
            BizSecondaryButton(state.s("הצטרפויות", "Joins") + " · " + model.pendingJoins.size,
                modifier = Modifier.weight(1f), onClick = { onGoTab(ManagerTab.TEAM) })
        }
        BizSecondaryButton(state.s("צ'אט", "Chat"), Icons.Default.Chat, onClick = onOpenInbox)
        LeaderboardCard(model.business, canManage = model.s.membership.isOwner, compact = true)
    }
}
