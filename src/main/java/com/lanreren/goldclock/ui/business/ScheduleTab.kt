/*
 * Builds the employee's schedule tab for one business from the `EmployeeViewModel` state, the
 * shared `ClockState` and the `EarningsViewModel`. `ScheduleTab` stacks notices, the clock card, a
 * pay reminder, a week switcher, one card per day and a constraints button. `BusinessClockCard`
 * reads `ClockState` to choose between the running view and a start button. Its start, finish and
 * confirm taps go to `EarningsViewModel`. When the clock's start check raises a geofence or
 * unplanned prompt, the card shows it inline below the controls, and `GeofencePromptView` turns
 * the geofence result into text and an optional start-anyway button.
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessEvents
import com.lanreren.goldclock.business.model.MemberStatus
import com.lanreren.goldclock.business.service.GeofencePrompt
import com.lanreren.goldclock.business.service.GeofenceService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.ui.Palette

/**
 * The schedule tab: view-only notices, the clock card, a job without pay, and the week's days;
 * tapping a day opens its day sheet.
 */
@Composable
fun ScheduleTab(
    vm: EmployeeViewModel,
    earnings: EarningsViewModel,
    clockState: ClockState,
    onShiftTap: (String) -> Unit,
    onConnectCalendar: () -> Unit,
    onPriceJob: (StoredProfile) -> Unit,
) {
    // Collecting the state flow here makes the whole tab recompose on every change, such as the
    // week start, the membership or my availability.
    val es by vm.state.collectAsState()
    val en = clockState.isEnglish
    val cal = vm.cal
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The two notices exclude each other, and the closed business takes precedence: a removed
        // member of a closed business sees only the closed note. Otherwise the flag passed on is
        // true only for a REMOVED status, and a null member counts as not removed.
        if (!vm.business.isActive) BizCard { ScheduleTabBusinessClosedNote(clockState) }
        else if (!vm.isApproved) BizCard {
            ScheduleTabMembershipStatus(es.membership.member?.status == MemberStatus.REMOVED, clockState)
        }
        // The clock card needs both an approved membership and an active business, so it never
        // sits beside either notice above.
        if (vm.isApproved && vm.business.isActive) BusinessClockCard(vm, earnings, clockState)
        // The job linked to this business has no pay yet, so earnings can't be shown for it.
        clockState.profiles.firstOrNull { it.businessID == vm.businessID && it.effectiveHourlyWage <= 0.0 }?.let { job ->
            BizCard(modifier = Modifier.clickable { onPriceJob(job) }) {
                // Only the first profile that is linked to this business and has a wage of zero or
                // less is offered, and tapping the card passes that profile to `onPriceJob`.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Payments, null, tint = Palette.gold)
                    Text(clockState.s("הגדר/י שכר לעבודה הזו כדי לראות כמה הרווחת", "Set your pay for this job to see what you earn"),
                        color = Palette.ivory, fontSize = 13.sp)
                }
            }
        }
        // The arrows step the week by one in either direction. The header shows the label of the
        // week's first day, not a range.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, clockState.s("שבוע קודם", "Previous week"), Modifier.clickable { vm.moveWeek(-1) }, tint = Palette.gold)
            Text(cal.dayLabel(es.weekStart, en), Modifier.weight(1f).padding(horizontal = 8.dp), color = Palette.ivory,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, clockState.s("שבוע הבא", "Next week"), Modifier.clickable { vm.moveWeek(1) }, tint = Palette.gold)
        }
        // With no availability submitted yet, the set is empty and no day is marked unavailable.
        val unavailable = es.myAvailability?.unavailableDayKeys.orEmpty()
        cal.days(es.weekStart).forEach { day ->
            val key = cal.dayKey(day)
            // The shifts are looked up by the same day key the card later passes to `onShiftTap`;
            // a day with no entry gets an empty list.
            val dayShifts = vm.shiftsByDay[key].orEmpty()
            // Cancelled shifts are left out, so a day whose only shift of mine was cancelled is
            // not highlighted. Its full list still goes to the card.
            val mine = dayShifts.filter { it.isAssigned(vm.me) && !it.isCancelled }
            BizCard(highlight = mine.isNotEmpty(), modifier = Modifier.clickable { onShiftTap(key) }) {
                // `DayShiftsCardContent` returns a composable, and the trailing `()` invokes it
                // right away inside the card.
                DayShiftsCardContent(day, cal, en, key, mine, clockState, dayShifts, vm, key in unavailable)()
            }
        }
        // This is gated on approval alone, so it also shows while the business is closed.
        if (vm.isApproved) {
            BizSecondaryButton(clockState.s("הגשת אילוצים לשבוע", "Submit this week's constraints"), Icons.Default.EventAvailable, true) {
                onConnectCalendar()
            }
        }
    }
}

/**
 * Clock in and out for this business: starts the clock for my shift now (or an unplanned shift,
 * which the manager approves), with the geofence check and the unplanned prompt the clock raises.
 */
@Composable
internal fun BusinessClockCard(vm: EmployeeViewModel, earnings: EarningsViewModel, state: ClockState) {
    // Recomposes whenever the business data changes, so the shift that can start stays current.
    val refresh = remember { mutableStateOf(0) }
    // Keying on the business ID restarts the collection when the card is shown for another
    // business. The collector receives the counter held in `refresh`.
    LaunchedEffect(vm.businessID) { BusinessEvents.dataDidChange.collect(BusinessClockCardRefreshCollector(refresh)) }
    // Reading the counter subscribes this composable to it, so any write to it recomposes the
    // card. Without this read, the changes would go unnoticed.
    refresh.value
    // Every phase other than IDLE counts as running, so the finish button shows in all of them.
    val running = state.phase != Phase.IDLE
    // This is the first upcoming shift of mine that `canStartClock` accepts. When it is null, the
    // button falls back to an unplanned start.
    val startable = vm.myUpcomingShifts.firstOrNull { vm.canStartClock(it) }
    BizCard(highlight = running) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (running) {
                Text(state.s("השעון רץ · ", "Clock running · ") + WorkClock.text(state.elapsed),
                    color = Palette.gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                BizSecondaryButton(state.s("סיום משמרת", "Finish shift"), Icons.Default.Stop, true) { earnings.finishShift() }
            } else {
                Text(
                    startable?.let { state.s("המשמרת שלך: ", "Your shift: ") + vm.cal.timeRangeString(it.startTime, it.endTime) }
                        ?: state.s("אין לך משמרת עכשיו", "No shift of yours right now"),
                    color = Palette.ivory, fontSize = 14.sp,
                )
                // A null `startable` sends a null ID, which is the clock-in-without-a-shift path.
                // The location-check flag from `ClockState` is passed through to the button.
                BizPrimaryButton(
                    if (startable != null) state.s("כניסה למשמרת", "Clock in") else state.s("כניסה ללא משמרת", "Clock in without a shift"),
                    Icons.Default.PlayArrow, state.isCheckingLocation, true,
                ) { earnings.requestStartShift(startable?.id) }
            }
            // Both prompts sit outside the running/idle branch, so they show whichever way it
            // went.
            state.geofencePrompt?.let { GeofencePromptView(it, earnings, state) }
            state.unplannedPrompt?.let { name ->
                Text(state.s("אין לך משמרת מתוכננת ב$name. המשמרת תישלח לאישור המנהל.",
                    "You have no planned shift at $name. The shift is sent to the manager for approval."),
                    color = Palette.ivory.copy(0.75f), fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BizPrimaryButton(state.s("התחל ושלח לאישור", "Start and ask approval"), Icons.Default.PlayArrow, false, true) {
                        earnings.confirmUnplannedStart()
                    }
                    BizSecondaryButton(state.s("ביטול", "Cancel"), null, true) { earnings.dismissUnplannedPrompt() }
                }
            }
        }
    }
}

/** What the geofence check before start answered: refused, a warning, or no location. */
@Composable
private fun GeofencePromptView(prompt: GeofencePrompt, earnings: EarningsViewModel, state: ClockState) {
    val en = state.isEnglish
    // Each prompt is paired with the shift ID that start-anyway would use. Blocked gets null,
    // WarnOutside always gets its planned ID, and LocationUnavailable gets it only when
    // `canStartAnyway` is set.
    val (text, startAnyway) = when (prompt) {
        is GeofencePrompt.Blocked -> state.s(
            "את/ה ${GeofenceService.distanceString(prompt.distance, en)} מ${prompt.businessName}. אפשר להיכנס רק בטווח ${GeofenceService.distanceString(prompt.radius, en)}.",
            "You're ${GeofenceService.distanceString(prompt.distance, en)} from ${prompt.businessName}. Clock-in is only allowed within ${GeofenceService.distanceString(prompt.radius, en)}.",
        ) to null
        is GeofencePrompt.WarnOutside -> state.s(
            "נראה שאת/ה מחוץ ל${prompt.businessName} (${GeofenceService.distanceString(prompt.distance, en)}).",
            "You seem to be outside ${prompt.businessName} (${GeofenceService.distanceString(prompt.distance, en)}).",
        ) to prompt.plannedShiftID
        is GeofencePrompt.LocationUnavailable -> state.s(
            "לא הצלחנו לאתר את המיקום שלך ליד ${prompt.businessName}.",
            "We couldn't find your location near ${prompt.businessName}.",
        ) to (if (prompt.canStartAnyway) prompt.plannedShiftID else null)
    }
    // Blocked can never be overridden. For the other two cases, this mirrors the pairing above, so
    // the button shows in exactly the cases that got an ID slot.
    val canStart = prompt is GeofencePrompt.WarnOutside || (prompt is GeofencePrompt.LocationUnavailable && prompt.canStartAnyway)
    // A prompt that can be overridden is shown as a warning; a hard refusal is shown in red.
    Text(text, color = if (canStart) Palette.warn else Palette.red, fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (canStart) BizPrimaryButton(state.s("להתחיל בכל זאת", "Start anyway"), Icons.Default.PlayArrow, false, true) {
            earnings.startShift(startAnyway)
        }
        BizSecondaryButton(state.s("סגור", "Dismiss"), null, true) { earnings.dismissGeofencePrompt() }
    }
}
