/*
 * Shows a worker their own view of one business as a single scrolling column of cards and buttons.
 * It reads the employee view model's state flow and MyPayStore's shared rates map as Compose
 * state, so the tab redraws when either one changes. Every label is picked through clockState.s,
 * which takes the Hebrew text first and the English second. The tab neither navigates nor leaves
 * the business itself: each card or button calls a callback passed in by the caller.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CompareArrows
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.service.MyPayStore
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.pay.formatMoney
import com.lanreren.goldclock.ui.Palette

/**
 * The "mine" tab: my coming shifts (each opens its detail sheet), this week's hours, my pay with
 * this business, planned vs actual, the leaderboard, chat, and leaving the business.
 */
@Composable
fun MineTab(
    vm: EmployeeViewModel,
    earnings: EarningsViewModel,
    clockState: ClockState,
    onMonthTap: (String) -> Unit,
    onGoToSchedule: () -> Unit,
    onPlannedVsActual: () -> Unit,
    onLeaveBusiness: () -> Unit,
    isLeaving: Boolean,
    onOpenInbox: () -> Unit,
) {
    val es by vm.state.collectAsState()
    val rates by MyPayStore.rates.collectAsState()
    // The language flag goes to the calendar and duration formatters, while clockState.s handles
    // the fixed labels.
    val en = clockState.isEnglish
    val cal = vm.cal
    // Keyed on businessID, the refresh runs when the tab first appears and again only when the
    // business id changes, not on every recomposition.
    LaunchedEffect(vm.businessID) { MyPayStore.refresh(vm.businessID) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        BizSectionHeader(clockState.s("המשמרות הקרובות שלי", "MY NEXT SHIFTS"))
        // With no upcoming shifts this shows the empty state and a schedule button, and the
        // forEach below draws nothing.
        if (vm.myUpcomingShifts.isEmpty()) {
            BizEmptyState(Icons.Default.EventBusy, clockState.s("אין לך משמרות קרובות", "No upcoming shifts"),
                clockState.s("אפשר להירשם למשמרות פתוחות בלוח.", "You can claim open shifts on the schedule."))
            BizSecondaryButton(clockState.s("ללוח המשמרות", "Go to the schedule"), Icons.Default.CalendarMonth, true) { onGoToSchedule() }
        }
        vm.myUpcomingShifts.forEach { shift ->
            BizCard(highlight = shift.id == vm.nextShift?.id, modifier = Modifier.clickable { onMonthTap(shift.id) }) {
                Text(cal.dayLabel(shift.dayKey, en) + " · " + shift.title(cal, en), color = Palette.ivory.copy(0.7f), fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LTRText(cal.timeRangeString(shift.startTime, shift.endTime), 17, FontWeight.SemiBold, Palette.goldSoft)
                    // The role chip appears only when shift.role(vm.me) returns a role.
                    shift.role(vm.me)?.let { RoleChip(it, vm.business.roles) }
                }
            }
        }
        BizCard {
            Text(clockState.s("השעות שלי השבוע", "My hours this week"), color = Palette.ivory.copy(0.7f), fontSize = 13.sp)
            // The limit is added only when it is above zero: with weeklyLimit 0 only the hours
            // show, and with a positive limit the text reads hours, " / ", then the limit.
            LTRText(DurationFormat.hours(vm.weeklyHours, en) +
                (if (vm.weeklyLimit > 0) " / " + DurationFormat.hours(vm.weeklyLimit, en) else ""), 17, FontWeight.SemiBold, Palette.gold)
        }
        // My pay rows: the rate the manager set for me here, and a dated change when one is coming.
        rates[vm.businessID]?.let { rate ->
            BizCard {
                // The whole pay card is skipped while the rates map has no entry for this business
                // id.
                Text(clockState.s("השכר שלי כאן", "My pay here"), color = Palette.ivory.copy(0.7f), fontSize = 13.sp)
                // A null hourly rate shows the not-set message; otherwise the rate is formatted
                // with the currency symbol and 2 decimals.
                Text(rate.hourly?.let { formatMoney(it, clockState.symbol, 2) + clockState.s(" לשעה", " / hour") }
                    ?: clockState.s("המנהל עוד לא הגדיר שכר", "The manager hasn't set your pay yet"),
                    color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The line for a dated change appears only when the rate has an upcoming value,
                // and its from value is shown as it is.
                rate.upcoming?.let {
                    Text(clockState.s("מ-${it.from}: ", "From ${it.from}: ") + formatMoney(it.hourly, clockState.symbol, 2),
                        color = Palette.soft(0.55f), fontSize = 12.sp)
                }
            }
        }
        BizSecondaryButton(clockState.s("מתוכנן מול בפועל", "Planned vs actual"), Icons.Default.CompareArrows, true) { onPlannedVsActual() }
        BizSecondaryButton(clockState.s("צ׳אט עם המנהל והצוות", "Chat with the manager and team"), Icons.Default.Chat, true) { onOpenInbox() }
        LeaderboardCard(vm.business, canManage = false, compact = false)
        // Other buttons pass true as the third argument, but this one passes !isLeaving, so it is
        // false while the leave is in progress.
        BizSecondaryButton(clockState.s("עזיבת העסק", "Leave this business"), Icons.Default.Logout, !isLeaving, Palette.red) {
            onLeaveBusiness()
        }
    }
}
