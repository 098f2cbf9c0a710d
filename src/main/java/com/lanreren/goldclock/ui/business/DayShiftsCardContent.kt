/*
 * Renders one day's card in a shift schedule: a gold date tile, then a column with the day label,
 * a one-line summary and a wrap-around row of status chips. The summary text depends on how many
 * of the user's own shifts (mine) fall on the day: two or more report summed planned hours, one
 * names that shift, and none counts the day's non-cancelled shifts plus, when vm.canSignUp holds,
 * how many vm.isClaimable accepts. All data comes in through the constructor and invoke() only
 * reads it, so the card redraws from whatever values it was built with.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import java.time.Instant

/**
 * dayDate may be null; then the tile shows empty text and the heading falls back to the raw dayKey
 * string.
 */
class DayShiftsCardContent(
    private val dayDate: Instant?,
    private val cal: BusinessCalendar,
    private val en: Boolean,
    private val dayKey: String,
    private val mine: List<Shift>,
    private val state: ClockState,
    private val dayShifts: List<Shift>,
    private val vm: EmployeeViewModel,
    private val unavailableToday: Boolean,
) {

    /**
     * FlowRow below belongs to the experimental layout API, so the opt-in is required for it to
     * compile.
     */
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(
                modifier =
                    Modifier
                        .size(58.dp)
                        .background(Palette.gold.copy(alpha = 0.12f), RoundedCornerShape(14.dp)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // A null dayDate yields an empty string rather than skipping the Text, so the tile
                // keeps its layout.
                LTRText(dayDate?.let { cal.dayNumber(it) } ?: "", size = 28, weight = FontWeight.Bold, color = Palette.gold)
                Text(
                    dayDate?.let { cal.weekdayLetter(it, en) } ?: "",
                    color = Palette.gold.copy(alpha = 0.8f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // weight(1f) gives this column all width left after the 58dp tile and the 14dp gap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    dayDate?.let { cal.dayLabel(it, en) } ?: dayKey,
                    color = Palette.ivory,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Branches are checked by size of mine, so a double shift takes priority over
                // listing the day's open shifts.
                val summary: String =
                    if (mine.size >= 2) {
                        // Example: two shifts planned at 8 and 4 hours pass 12 to
                        // DurationFormat.hours.
                        state.s("משמרת כפולה · ", "Double shift · ") + DurationFormat.hours(mine.sumOf { it.plannedHours }, en)
                    } else if (mine.size == 1) {
                        state.s("את/ה במשמרת ", "You're on the ") + mine.first().title(cal, en) + state.s("", " shift")
                    } else {
                        // Cancelled shifts are dropped before both the total count and the
                        // claimable count.
                        val open = dayShifts.filter { !it.isCancelled }
                        // Claimable is counted only among non-cancelled shifts, so it can never
                        // exceed open.size.
                        val claimable = open.count { vm.isClaimable(it) }
                        "" +
                            bizCount(open.size, "משמרת אחת", "משמרות", "shift", "shifts", en) +
                            if (vm.canSignUp) {
                                " · " +
                                    if (claimable != 0) {
                                        // Exactly one claimable shift uses a fixed phrase in the
                                        // first argument; larger counts embed the number.
                                        state.s(
                                            if (claimable == 1) {
                                                "אחת פתוחה לך"
                                            } else {
                                                "$claimable פתוחות לך"
                                            },
                                            "$claimable open for you",
                                        )
                                    } else {
                                        // Reached when sign-up is allowed but no open shift passes
                                        // vm.isClaimable.
                                        state.s("אין פתוחות לך", "none open for you")
                                    }
                            } else {
                                ""
                            }
                    }
                Text(summary, color = Palette.ivory.copy(alpha = 0.6f), fontSize = 12.sp)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Current time is read on every recomposition, so the Today chip reflects the
                    // moment of drawing.
                    val now = Instant.now()
                    // The match is by key string, so it holds only if dayKey was made in the same
                    // format cal.dayKey returns.
                    if (dayKey == cal.dayKey(now)) {
                        BizChip(state.s("היום", "Today"), Palette.gold)
                    }
                    // Same two-or-more threshold as the summary, so the Double chip and the
                    // double-shift summary always appear together.
                    if (mine.size >= 2) {
                        BizChip(state.s("כפולה", "Double"), doubleColor, filled = true, icon = Icons.Default.Bolt)
                    }
                    // This chip depends only on the flag, not on the shift lists, so it can sit
                    // beside the user's own shifts.
                    if (unavailableToday) {
                        BizChip(
                            state.s("סימנת שאינך זמין/ה", "You marked unavailable"),
                            Palette.red,
                            icon = Icons.Default.EventBusy,
                        )
                    }
                }
            }
        }
    }
}
