/*
 * Renders a shift as a Compose card and as the header of a manager's assignment sheet. ShiftCard
 * wraps the shared content in a BizCard, works out whether the viewer is assigned, and passes the
 * business calendar and the language flag. The content shows the title and time range, a status
 * chip from ShiftStatusChip, per-role slot counts from SlotProgressView, reinforcement chips,
 * assignee names and the note. ShiftSummary builds the private class of the same name from a
 * ManagerViewModel and ClockState and calls its Content for a larger, status-driven layout.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.ui.Palette

import java.time.Instant
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.clock.ClockState

/** What's rendered inside a shift card.
 * `trailing` is drawn at the end of the top row, after the status chip. */
@Composable
internal fun ColumnScope.ShiftCardContent(
    shift: Shift,
    business: Business,
    mine: Boolean,
    myRoles: List<String>,
    myUserID: String?,
    cal: BusinessCalendar,
    nameOf: (String) -> String,
    trailing: (@Composable () -> Unit)? = null,
    showDay: Boolean = false,
    en: Boolean,
) {
    // The left column is weighted to take the free width, so the status chip and any trailing
    // content are pushed to the end of the row.
    Row(verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // The day label and " · " are prefixed only when showDay is set, for lists that mix
            // shifts from several days.
            Text(
                text = (if (showDay) cal.dayLabel(shift.dayKey, en) + " · " else "") + shift.title(cal, en),
                color = Palette.ivory.copy(.6f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                LTRText(
                    cal.timeRangeString(shift.startTime, shift.endTime),
                    17,
                    FontWeight.SemiBold,
                    Palette.goldSoft
                )
                // Planned hours are formatted with the language flag, next to the time range.
                Text(
                    DurationFormat.hours(shift.plannedHours, en),
                    color = Palette.soft(.45f),
                    fontSize = 12.sp
                )
            }
        }
        ShiftStatusChip(shift, mine)
        // Trailing content is drawn after the status chip, inside the same top row.
        trailing?.invoke()
    }
    Spacer(Modifier.height(8.dp))
    // The user's roles are offered only on someone else's unstarted shift of an active business.
    SlotProgressView(
        shift,
        business.roles,
        if (mine || shift.hasStarted || !business.isActive) emptyList() else myRoles
    )
    // The user's own reinforcement arrival time, if they joined the shift as reinforcement.
    val reInfo = myUserID?.let { shift.reinforcementStart(it) }
    // A reinforcement start recorded for the viewer takes precedence, so the "needed" chip in the
    // else branch never appears together with the viewer's own reinforcement chip.
    if (reInfo != null) {
        Spacer(Modifier.height(6.dp))
        BizChip(
            s("תגבור מ-", "Reinforcement from ") + cal.timeString(reInfo) + s(
                " עד סוף המשמרת",
                " until the end"
            ),
            Palette.info,
            icon = Icons.Default.Schedule
        )
    } else {
        // The "needed" chip requires all of these: a known user who is not assigned, a published
        // shift that has not yet ended, and at least one open reinforcement role matching the
        // user's roles. Instant.now() is read only during composition, so an ended shift keeps the
        // chip until the card recomposes.
        if (myUserID != null && !shift.isAssigned(myUserID) && shift.isPublished && shift.endTime.isAfter(
                Instant.now()
            ) && shift.openReinforcementRoles(myRoles).isNotEmpty()
        ) {
            Spacer(Modifier.height(6.dp))
            // The time falls back to the shift start when the shift has no reinforcementStart set.
            BizChip(
                s("צריך תגבור מ-", "Reinforcement needed from ") + cal.timeString(
                    shift.reinforcementStart ?: shift.startTime
                ), Palette.info, icon = Icons.Default.Schedule
            )
        }
    }
    // Names are joined with " · ", an empty name shows as "…", and each reinforcement member gets
    // their start time in parentheses, for example "A · B (14:00)". The list is capped at two
    // lines.
    if (shift.assignments.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        Text(
            shift.assignments.joinToString(" · ") { a ->
                val n = nameOf(a.userID).ifEmpty { "…" }
                shift.reinforcementStart(a.userID)?.let { "$n (${cal.timeString(it)})" } ?: n
            },
            color = Palette.ivory.copy(.6f),
            fontSize = 12.sp,
            maxLines = 2
        )
    }
    if (shift.note.isNotEmpty()) {
        Spacer(Modifier.height(4.dp))
        Text(shift.note, color = Palette.ivory.copy(.5f), fontSize = 12.sp, maxLines = 2)
    }
}

/** A shift in a card; [onClick] makes the whole card tappable. */
@Composable
fun ShiftCard(
    shift: Shift,
    business: Business,
    nameOf: (String) -> String,
    me: String? = null,
    myRoles: List<String> = emptyList(),
    showDay: Boolean = false,
    showsStatusBadge: Boolean = true,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The card is made clickable only when a handler is given, so cards without one get no click
    // handling.
    BizCard(modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier) {
        // mine is true only when me is non-null and assigned to the shift. The same me is passed
        // on for the reinforcement checks.
        ShiftCardContent(shift, business, me != null && shift.isAssigned(me), myRoles, me, business.calendar, nameOf,
            trailing, showDay, LocalUser.isEnglish)
    }
}

/** The shift's state for the viewer: cancelled, mine, ended, running, full or open. */
@Composable
internal fun ShiftStatusChip(shift: Shift, mine: Boolean) {
    // Order matters because the first match wins. A cancelled shift reads "Cancelled" even when
    // the viewer is assigned, and "Mine" hides Ended and In progress. Full is reached only for a
    // shift that is not cancelled, not the viewer's, not past and not started.
    when {
        shift.isCancelled -> BizChip(s("בוטלה", "Cancelled"), Palette.red)
        mine -> BizChip(s("שלי", "Mine"), Palette.gold, true)
        shift.isPast -> BizChip(s("הסתיימה", "Ended"), Palette.bronze)
        shift.hasStarted -> BizChip(s("בעיצומה", "In progress"), Palette.bronze)
        shift.isFull -> BizChip(s("מלאה", "Full"), Palette.ivory.copy(alpha = 0.7f))
        else -> BizChip(s("פתוחה", "Open"), Palette.ok)
    }
}

/** Assigned over required for each role of the shift; my roles with a free slot stand out. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SlotProgressView(shift: Shift, roles: List<String>, myRoles: List<String>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each requirement gets one chip showing assigned over required, for example "2/3". It is
        // highlighted only when the role is among myRoles and openSlots for it is above zero, so
        // callers pass an empty list to suppress all highlighting.
        shift.requirements.forEach { req ->
            RoleChip(req.role, roles, req.role in myRoles && shift.openSlots(req.role) > 0,
                "${shift.assignedCount(req.role)}/${req.count}")
        }
    }
}

/**
 * Holds the view model, shift, language flag and clock state so that ShiftSummary can call the
 * member extension Content on its own ColumnScope receiver.
 */
private class ShiftCardContent(
    private val vm: ManagerViewModel,
    private val shift: Shift,
    private val en: Boolean,
    private val state: ClockState,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    vm.cal.dayLabel(shift.dayKey, en),
                    color = Palette.ivory.copy(0.7f),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.weight(1f),
                )
                // Draft and cancelled shifts get a fixed chip. A published shift is split by
                // isFull into a filled gold "Full" chip with a check icon, or a warning "Published
                // · open" chip with an add-person icon.
                when (shift.status) {
                    ShiftStatus.DRAFT -> BizChip(
                        state.s("טיוטה", "Draft"),
                        Palette.bronze,
                        icon = Icons.Default.Edit,
                    )
                    ShiftStatus.CANCELLED -> BizChip(
                        state.s("בוטלה", "Cancelled"),
                        Palette.red,
                        icon = Icons.Default.Close,
                    )
                    ShiftStatus.PUBLISHED -> if (shift.isFull) {
                        BizChip(
                            state.s("מלאה", "Full"),
                            Palette.gold,
                            filled = true,
                            icon = Icons.Default.Check,
                        )
                    } else {
                        BizChip(
                            state.s("פורסמה · חסר", "Published · open"),
                            Palette.warn,
                            icon = Icons.Default.PersonAdd,
                        )
                    }
                }
            }
            // The same time range as the card, shown at size 30 instead of 17 for the sheet
            // header.
            LTRText(vm.cal.timeRangeString(shift.startTime, shift.endTime), 30, FontWeight.SemiBold, Palette.goldSoft)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Chip rendering is delegated to ShiftChipsContent, whose Content runs inside this
                // FlowRow so its chips wrap with the same 6 dp spacing.
                ShiftChipsContent(shift, en, state).run { Content() }
            }
            // Unlike the card, the note here has no line cap and is drawn at 13 sp.
            if (shift.note.isNotEmpty()) {
                Text(shift.note, color = Palette.ivory.copy(0.6f), fontSize = 13.sp)
            }
        }
    }
}

/** The shift at the top of its assignment sheet. */
@Composable
internal fun ColumnScope.ShiftSummary(vm: ManagerViewModel, shift: Shift, en: Boolean, state: ClockState) =
    with(ShiftCardContent(vm, shift, en, state)) { Content() }
