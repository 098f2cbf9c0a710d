/*
 * Renders one shift as a card inside a Column: a header row built from the shift's daypart, title,
 * time range and planned hours, then role-capacity progress and an optional note. The OptionStatus
 * passed in picks the header's trailing element. Only AVAILABLE shows a selection mark driven by
 * `selected`, and each other status shows a BizChip. The `selectable` flag separately controls the
 * gold or muted tint and whether the employee's own roles reach SlotProgressView. The
 * ShiftDaypart.icon extension at the end supplies the header icon.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftDaypart
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/**
 * One shift card: daypart icon, title, a left-to-right time range with the
 * planned hours, a status chip or selection check, then the role-progress
 * chips and the shift note, if any.
 */
@Composable
internal fun ColumnScope.ShiftBizCard(shift: Shift, vm: EmployeeViewModel,
    selectable: Boolean, status: OptionStatus, selected: Boolean,
    s: com.lanreren.goldclock.clock.ClockState, cal: BusinessCalendar, en: Boolean) {
    // Header: daypart icon · title + time/hours · status affordance.
    // Selectable shifts are tinted gold, the others stay muted.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The 44dp tile uses the same base colour as the icon at 12% alpha, so a selectable card
        // gets a faint gold square and other cards a faint ivory one.
        Box(Modifier.size(44.dp)
            .background((if (selectable) Palette.gold else Palette.ivory).copy(alpha = 0.12f),
                RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center) {
            // The daypart is resolved against the calendar, so the same shift can map to a
            // different icon under a different BusinessCalendar.
            Icon(shift.daypart(cal).icon(), null, Modifier.size(20.dp),
                tint = if (selectable) Palette.gold else Palette.soft(0.4f))
        }
        // weight(1f) lets the title column take all remaining width, which pushes the status
        // element to the row's end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(shift.title(cal, en), color = Palette.ivory, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The range string is built by the calendar from the shift's start and end times
                // and is drawn at size 15.
                LTRText(cal.timeRangeString(shift.startTime, shift.endTime), 15,
                    FontWeight.SemiBold, Palette.goldSoft)
                // Planned hours are formatted by DurationFormat using the same `en` flag as the
                // title.
                Text(DurationFormat.hours(shift.plannedHours, en), color = Palette.soft(0.45f),
                    fontSize = 12.sp)
            }
        }
        // `selected` only matters in the AVAILABLE branch, and every other status ignores it.
        when (status) {
            // A selected shift shows a gold filled check and an unselected one a faint outlined
            // circle, both at 26dp.
            OptionStatus.AVAILABLE -> Icon(
                if (selected) Icons.Default.CheckCircle else Icons.Outlined.Circle, null,
                Modifier.size(26.dp),
                tint = if (selected) Palette.gold else Palette.soft(0.35f))
            // FULL and ONE_A_DAY are the branches that pass `false` together with a Lock icon,
            // while ALREADY_DOUBLE passes `false` with a Bolt icon.
            OptionStatus.FULL -> BizChip(s.s("\u05de\u05dc\u05d0", "Full"),
                Palette.ivory.copy(alpha = 0.7f), false, Icons.Default.Lock)
            OptionStatus.NOT_MY_ROLE -> BizChip(
                s.s("\u05dc\u05d0 \u05dc\u05ea\u05e4\u05e7\u05d9\u05d3 \u05e9\u05dc\u05da", "Not your role"),
                Palette.ivory.copy(alpha = 0.6f))
            OptionStatus.STARTED -> BizChip(s.s("\u05d1\u05e2\u05d9\u05e6\u05d5\u05de\u05d4", "In progress"),
                Palette.bronze)
            OptionStatus.ENDED -> BizChip(s.s("\u05d4\u05e1\u05ea\u05d9\u05d9\u05de\u05d4", "Ended"),
                Palette.bronze)
            OptionStatus.CANCELLED -> BizChip(s.s("\u05d1\u05d5\u05d8\u05dc\u05d4", "Cancelled"),
                Palette.red)
            OptionStatus.VIEW_ONLY -> BizChip(
                s.s("\u05e6\u05e4\u05d9\u05d9\u05d4 \u05d1\u05dc\u05d1\u05d3", "View only"),
                Palette.ivory.copy(alpha = 0.6f))
            // ONE_A_DAY and ALREADY_DOUBLE share doubleColor, so both chips change together if
            // that colour changes.
            OptionStatus.ONE_A_DAY -> BizChip(
                s.s("\u05de\u05e9\u05de\u05e8\u05ea \u05d0\u05d7\u05ea \u05d1\u05d9\u05d5\u05dd", "One a day"),
                doubleColor, false, Icons.Default.Lock)
            OptionStatus.ALREADY_DOUBLE -> BizChip(
                s.s("\u05d9\u05e9 \u05db\u05d1\u05e8 \u05db\u05e4\u05d5\u05dc\u05d4", "Double booked"),
                doubleColor, false, Icons.Default.Bolt)
        }
    }
    // This gap separates the header row from the role-progress row.
    Spacer(Modifier.height(10.dp))
    // Role capacity; the employee's own roles count only when the shift is selectable.
    SlotProgressView(shift, vm.business.roles, if (selectable) vm.myRoles else emptyList())
    // The spacer sits inside the check, so a shift with an empty note leaves no trailing gap.
    if (shift.note.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        // Longer notes are cut to two lines so the card height stays bounded.
        Text(shift.note, color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp,
            maxLines = 2)
    }
}

/** The icon of a daypart, after its symbol name. */
internal fun ShiftDaypart.icon(): ImageVector = when (this) {
    // The when is an expression with no else branch, so any new ShiftDaypart constant needs an
    // icon here before the code compiles.
    ShiftDaypart.MORNING -> Icons.Default.WbSunny
    ShiftDaypart.NOON -> Icons.Default.LightMode
    ShiftDaypart.EVENING -> Icons.Default.WbTwilight
    ShiftDaypart.NIGHT -> Icons.Default.Bedtime
}
