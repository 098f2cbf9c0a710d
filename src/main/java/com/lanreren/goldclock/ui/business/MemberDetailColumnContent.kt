/*
 * Builds the manager's detail screen for one member as a vertical stack: a header card, a month
 * switcher, three stat tiles, a pay summary row, the month's clock-in list and, for members who
 * are not approved, a button for deleting personal details. Every value arrives through the
 * constructor already worked out for the shown month. The class writes back only through the
 * MutableState holders it was given, so month changes, opening pay, editing a session and asking
 * to delete all happen by setting state the caller holds. The only work started here is a retry
 * after a failed load, launched on the supplied scope.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.MemberStatus
import com.lanreren.goldclock.business.model.PayLine
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.pay.formatMoney
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The plain values here (counted, sessions, payLine, monthStart, isThisMonth, isLoading) are read
 * as they were when the object was built. When monthState changes, the screen moves to the new
 * month only if the caller builds a new instance with matching values. The stats block is the
 * exception, because it reads monthState and nowState directly.
 */
class MemberDetailColumnContent(
    private val vm: ManagerViewModel,
    private val userId: String,
    private val counted: List<WorkSession>,
    private val member: BusinessMember?,
    private val name: String,
    private val state: ClockState,
    private val cal: BusinessCalendar,
    private val nowState: MutableState<Instant>,
    private val monthStart: Instant,
    private val isThisMonth: Boolean,
    private val monthState: MutableState<Instant>,
    private val en: Boolean,
    private val showPayState: MutableState<Boolean>,
    private val payLine: PayLine?,
    private val sessions: List<WorkSession>,
    private val scope: CoroutineScope,
    private val isLoading: Boolean,
    private val loadFailedState: MutableState<Boolean>,
    private val editingSessionState: MutableState<WorkSession?>,
    private val managerState: State<ManagerState>,
    private val confirmForgetState: MutableState<Boolean>,
) {
    /**
     * Called like a function from the caller's layout. It stacks its sections in its own Column,
     * 20dp apart, and reads state holders during composition, so changes to those holders
     * recompose the parts that read them.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            // Member header card
            BizCard {
                MemberHeaderContent(
                    member = member,
                    vm = vm,
                    userId = userId,
                    name = name,
                    state = state,
                    cal = cal,
                    nowState = nowState
                )
            }

            // Month navigation
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Modifier order matters here: the circle is painted first and then clipped, so
                // the click ripple stays round. The 10dp padding comes last, so a 40dp touch
                // target draws a 20dp arrow.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = null,
                    modifier = Modifier
                        .size(40.dp)
                        .background(Palette.fill(.06f), CircleShape)
                        .clip(CircleShape)
                        .clickable {
                            // The step is taken from monthStart, not from monthState.value. There
                            // is no lower limit, so earlier months can always be reached.
                            monthState.value = cal.addingMonths(-1, monthStart)
                        }
                        .padding(10.dp),
                    tint = Palette.gold
                )
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = cal.monthLabel(monthStart, en),
                        color = Palette.ivory,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The "This month" tag under the label appears only while the current month is
                    // shown, matching the disabled next arrow.
                    if (isThisMonth) {
                        Text(
                            text = state.s("החודש", "This month"),
                            color = Palette.gold,
                            fontSize = 11.sp
                        )
                    }
                }
                // While on the current month this arrow is dimmed to 30% and its click is turned
                // off. Because of this, forward navigation stops at the current month and never
                // reaches a future one.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier
                        .alpha(if (isThisMonth) .3f else 1f)
                        .size(40.dp)
                        .background(Palette.fill(.06f), CircleShape)
                        .clip(CircleShape)
                        .clickable(enabled = !isThisMonth) {
                            monthState.value = cal.addingMonths(1, monthStart)
                        }
                        .padding(10.dp),
                    tint = Palette.gold
                )
            }

            // Stats
            run {
                // Reading monthState.value and nowState.value inside composition subscribes this
                // block to both. Each change of nowState recomputes the worked seconds for the
                // month.
                val secs = vm.workedSeconds(userId, monthState.value, nowState.value)
                // Days are distinct calendar days, not sessions. For example, three counted
                // sessions, two of which start on the same day, give days = 2 while counted.size =
                // 3.
                val days = counted.map { cal.dayKey(it.startTime) }.toSet().size
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The big figure is secs formatted as a clock. The caption turns secs / 3600
                    // into an hours phrase, so 7200 seconds give 2 hours.
                    StatTile(
                        state.s("שעות", "Hours"),
                        WorkClock.text(secs),
                        DurationFormat.hours(secs / 3600, en),
                        Modifier.weight(1f)
                    )
                    // bizCount receives the clock-in count with singular and plural wording in
                    // both languages, plus en, for the caption under the day total.
                    StatTile(
                        state.s("ימי עבודה", "Days"),
                        "$days",
                        bizCount(
                            counted.size,
                            "כניסה אחת",
                            "כניסות",
                            "clock-in",
                            "clock-ins",
                            en
                        ),
                        Modifier.weight(1f)
                    )
                    // Average is the month's worked seconds divided by the number of counted
                    // clock-ins, for example 9000 s over 3 gives 3000 s. An empty list shows a
                    // dash, which also avoids dividing by zero.
                    StatTile(
                        state.s("ממוצע", "Average"),
                        if (counted.isEmpty()) "—" else WorkClock.text(secs / counted.size),
                        state.s("לכניסה", "per clock-in"),
                        Modifier.weight(1f)
                    )
                }
            }

            // Pay card
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .appCard(BizUI.corner, padding = 0)
                    .clickable { showPayState.value = true }
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole row is clickable and only sets showPayState to true. The icon, the
                // texts and the trailing amount are display only.
                Icon(
                    Icons.Default.Payments,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Palette.ok
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = state.s("שכר", "Pay"),
                        color = Palette.ivory,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Copying wage into a local val lets the check below smart-cast it to
                    // non-null. Checking payLine in the same condition lets payLine.overtime be
                    // read without a safe call.
                    val wage = payLine?.wage
                    if (payLine != null && wage != null) {
                        // The decimals passed to formatMoney depend on whether the wage is whole:
                        // 42.0 passes 0 and shows no decimals, while 42.5 passes 2.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Whole wages are shown without decimals
                            LTRText(
                                formatMoney(wage, state.symbol, if (Math.rint(wage) == wage) 0 else 2),
                                12,
                                color = Palette.ivory.copy(alpha = .7f)
                            )
                            Text(
                                text = state.s("לשעה", "an hour"),
                                color = Palette.ivory.copy(alpha = .55f),
                                fontSize = 12.sp
                            )
                            // The overtime note appears only when the overtime value is strictly
                            // above zero. Zero or negative values show nothing extra.
                            if (payLine.overtime > 0.0) {
                                Text(
                                    text = "· " + state.s("כולל שעות נוספות", "incl. overtime"),
                                    color = Palette.warn,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    } else {
                        // Shown when there is no pay line or it has no wage. The trailing amount
                        // then falls back to the "Set" prompt as well.
                        Text(
                            text = state.s(
                                "קבע שכר לשעה כדי לראות כמה מגיע לו/ה",
                                "Set an hourly wage to see what they earned"
                            ),
                            color = Palette.ivory.copy(alpha = .55f),
                            fontSize = 12.sp
                        )
                    }
                }
                // The total is always formatted with 0 decimals, unlike the wage. The text after
                // ?: is the prompt used when payLine or its pay is null.
                payLine?.pay?.let { pay ->
                    LTRText(
                        formatMoney(pay, state.symbol, 0),
                        18,
                        FontWeight.Bold,
                        Palette.goldSoft
                    )
                } ?: Text(
                    text = state.s("הגדר", "Set"),
                    color = Palette.gold,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Palette.soft(.4f)
                )
            }

            // Clock-ins of the selected month
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start) {
                // The section header tells the user that sessions come from the member's own clock
                // and that tapping one changes its hours. That editing goes through
                // editingSessionState passed to the list below.
                BizSectionHeader(
                    state.s("כניסות ויציאות", "CLOCK-INS"),
                    state.s(
                        "לפי השעון של העובד/ת באפליקציה. הקש/י על משמרת כדי לשנות את השעות",
                        "From their clock in the app. Tap a shift to change its hours"
                    )
                )
                // The offline banner appears only when the last load failed and there is nothing
                // to show. Retry launches refreshMemberSessions on the given scope with the same
                // monthState and loadFailedState holders.
                if (loadFailedState.value && sessions.isEmpty()) {
                    BizErrorBanner(BusinessError.Offline, onRetry = {
                        scope.launch {
                            refreshMemberSessions(vm, monthState, loadFailedState)
                        }
                    })
                }
                // Sessions already loaded stay visible during a reload; the loading card replaces
                // them only when the list is empty. A failed load with an empty list and no
                // loading shows both the banner above and the empty card.
                if (isLoading && sessions.isEmpty()) {
                    BizCard { LoadingCardContent(state) }
                } else if (sessions.isEmpty()) {
                    BizCard { EmptySessionsContent(state, name) }
                } else {
                    BizCard(padding = 6) {
                        // The list gets the same nowState and editingSessionState holders, so a
                        // tapped session is reported by setting editingSessionState rather than by
                        // a callback.
                        SessionsListContent(
                            sessions = sessions,
                            vm = vm,
                            nowState = nowState,
                            editingSessionState = editingSessionState,
                            en = en,
                            cal = cal,
                            state = state
                        )
                    }
                }
            }

            // Members who are no longer approved: their hours stay, and their
            // personal details can be deleted after a confirmation.
            if (member != null && member.status != MemberStatus.APPROVED) {
                // Shown only for a member object whose status is anything other than APPROVED. A
                // null member shows neither the note nor the button.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Hairline()
                    // The note names the member through the same name string used in the header.
                    Text(
                        text = state.s(
                            "השעות של $name נשמרות כאן גם אחרי שעזב/ה, כדי שתמיד אפשר יהיה לבדוק כמה עבד/ה ומה מגיע.",
                            "$name's hours are kept here after they left, so you can always check what they worked and what they're owed."
                        ),
                        color = Palette.soft(.5f),
                        fontSize = 12.sp
                    )
                    // The button is disabled while the manager state reports busy, so repeated
                    // taps during an ongoing operation do nothing. A tap only sets
                    // confirmForgetState to true; nothing is deleted in this code.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(
                                1.dp,
                                Palette.red.copy(alpha = .35f),
                                RoundedCornerShape(14.dp)
                            )
                            .clickable(enabled = !managerState.value.isBusy) {
                                confirmForgetState.value = true
                            }
                            .padding(vertical = 13.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = Palette.red
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = state.s(
                                "מחיקת הפרטים האישיים",
                                "Delete personal details"
                            ),
                            color = Palette.red,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
    }
}
