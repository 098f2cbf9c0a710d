package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.BidiText
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.PlanReinforcement
import com.lanreren.goldclock.business.model.SaturdayNight
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.GoldSwitch
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard
import java.time.Instant

// The shifts step of the business setup wizard: shift count, split timeline,
// per-shift reinforcement and headcount editors, and the summary of days and
// saturday night.
@Composable
private fun shiftsContent(
    state: ClockState,
    planState: MutableState<ShiftSetupPlan>,
    compact: Boolean,
    mode: SetupMode,
    calendar: BusinessCalendar,
    instant: Instant,
    roles: List<String>,
    labels: List<String>,
) {
    val plan by planState
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        BizSegmented(
            options = listOf(1 to state.s("משמרת אחת", "One"), 2 to state.s("שתיים", "Two"), 3 to state.s("שלוש", "Three")),
            selected = plan.shiftCount,
            onSelect = { count ->
                if (count != plan.shiftCount) edit(planState) { it.setShiftCount(count) }
            },
        )

        ShiftSplitTimeline(
            hours = plan.reference,
            splits = plan.splits,
            labels = labels,
            compact = compact,
            onSplit = { index, minutes ->
                edit(planState) { it.setSplit(index, minutes) }
            },
        )

        // Per segment: an optional reinforcement — an arrival time later in
        // the shift plus how many of each role.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Labels are read by segment index, so labels must hold at least shiftCount entries.
            for (index in 0 until plan.shiftCount) {
                val segment = plan.referenceSegment(index)
                val reinforcement = plan.reinforcement(index)
                Column(
                    modifier = Modifier.fillMaxWidth().appCard(12.dp, padding = 0.dp).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Box(
                            Modifier.size(10.dp).background(shiftColor(index), CircleShape),
                        )
                        Text(
                            labels[index],
                            color = Palette.ivory,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.weight(1f),
                        )
                        // The time range is forced left-to-right so it reads correctly inside a
                        // right-to-left layout.
                        LTRText(
                            "${ShiftSetupPlan.clock(segment.first)}–${ShiftSetupPlan.clock(segment.second)}",
                            size = 15,
                            weight = FontWeight.SemiBold,
                            color = Palette.goldSoft,
                        )
                        // Segment bounds are minutes, so dividing by 60.0 gives hours, e.g. 420
                        // minutes is 7.0.
                        Text(
                            DurationFormat.hours((segment.second - segment.first) / 60.0, compact),
                            color = Palette.ivory.copy(alpha = 0.5f),
                            fontSize = 12.sp,
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
                            Text(
                                state.s("תגבור", "Reinforcement"),
                                color = Palette.ivory,
                                fontSize = 14.sp,
                            )
                            Text(
                                state.s(
                                    "עובדים יכולים להירשם להצטרף מאוחר יותר ועד סוף המשמרת",
                                    "People can sign up to join later, until the end of the shift",
                                ),
                                color = Palette.soft(0.5f),
                                fontSize = 11.sp,
                            )
                        }
                        GoldSwitch(
                            checked = reinforcement != null,
                            onChecked = { on ->
                                edit(planState) { p ->
                                    if (on) {
                                        // default: reinforcement near the midpoint, one of the first role
                                        val midpoint = segment.first + (segment.second - segment.first) / 2
                                        // Default start is the midpoint rounded down to a half
                                        // hour, then kept at least 30 minutes after the start and
                                        // at most 30 minutes before the end. The upper bound is
                                        // applied last, so it wins when the segment is shorter
                                        // than an hour. For 600–1020 (10:00–17:00), the midpoint
                                        // 810 stays 810 (13:30). For 1320–1620 (22:00–03:00), 1470
                                        // is stored as 1470 % 1440 = 30.
                                        val from = (midpoint / 30 * 30).coerceAtLeast(segment.first + 30)
                                            .coerceAtMost(segment.second - 30)
                                        p.setReinforcement(
                                            PlanReinforcement(index, from % 1440, roles.firstOrNull()?.let { mapOf(it to 1) } ?: emptyMap()),
                                            index,
                                        )
                                    } else {
                                        // Switching off clears the reinforcement for this segment
                                        // only.
                                        p.setReinforcement(null, index)
                                    }
                                }
                            },
                        )
                    }
                    if (reinforcement != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                state.s("מתחילים ב-", "Starts at"),
                                color = Palette.soft(0.6f),
                                fontSize = 12.sp,
                            )
                            MinuteField(
                                minutes = reinforcement.from % 1440,
                                onChange = { minute ->
                                    edit(planState) { p -> p.setReinforcement(reinforcement.copy(from = minute % 1440), index) }
                                },
                                size = 16,
                            )
                        }
                        // shift the start into the segment's day range before checking it lies inside
                        val from = (reinforcement.from % 1440).let { if (it < segment.first % 1440 && segment.second > 1440) it + 1440 else it }
                            .let { if (segment.first >= 1440) it + 1440 else it }
                        // Both bounds are exclusive, so a start equal to the shift's own start or
                        // end is flagged. With segment 1320–1620 and a stored 30, the value
                        // becomes 1470 and passes. A stored 1320 fails.
                        if (from <= segment.first || from >= segment.second) {
                            Text(
                                state.s("השעה צריכה להיות בתוך המשמרת", "The time has to be inside the shift"),
                                color = Palette.red,
                                fontSize = 12.sp,
                            )
                        }
                        for (role in roles) {
                            // A role missing from the headcount map counts as zero.
                            val count = reinforcement.headcount[role] ?: 0
                            ShiftEditorHeadcountRow(
                                role = role,
                                roles = roles,
                                count = count,
                                onCount = { next ->
                                    edit(planState) { p ->
                                        p.setReinforcement(
                                            reinforcement.copy(headcount = reinforcement.headcount + (role to next)),
                                            index,
                                        )
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }

        // summary of the days whose hours differ from the reference, and saturday night
        run {
            val lines = buildList {
                for (day in plan.days.indices) {
                    val hours = plan.days[day]
                    // Closed days are skipped, and so are days whose hours equal the reference. An
                    // open day that yields no segments is still listed, as "no shifts".
                    if (hours.isOpen && hours != plan.reference) {
                        val segments = plan.segments(hours)
                        val name = calendar.weekdayName(
                            dayDate(calendar, instant, day),
                            compact,
                        )
                        add(
                            "$name: " + (
                                if (segments.isEmpty()) {
                                    state.s("בלי משמרות", "no shifts")
                                } else {
                                    // Each time range is wrapped as left-to-right text so the
                                    // "start–end" order survives in right-to-left text.
                                    segments.joinToString(" · ") { segment ->
                                        "${labels[segment.index]} ${BidiText.ltr(
                                            "${ShiftSetupPlan.clock(segment.start)}–${ShiftSetupPlan.clock(segment.end)}",
                                        )}"
                                    }
                                }
                                ),
                        )
                    }
                }
                // Saturday night is listed only when the plan reports it as active. The headcount
                // hint points below in EDIT mode and to the next step otherwise.
                plan.activeSaturdayNight?.let { night ->
                    add(
                        "${SaturdayNight.title(compact)}: " +
                            BidiText.ltr("${ShiftSetupPlan.clock(night.hours.open)}–${ShiftSetupPlan.clock(night.hours.extendedClose)}") +
                            " · " + state.s(
                                "כמה עובדים — למטה",
                                "how many people — below",
                            ).let { if (mode == SetupMode.EDIT) it else state.s("כמה עובדים — בשלב הבא", "how many people — next") },
                    )
                }
            }
            // Without any differing day or active saturday night, the whole summary box is left
            // out.
            if (lines.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(Palette.fill(0.04f), RoundedCornerShape(12.dp)).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Icon(Icons.Default.Info, null, tint = Palette.ivory.copy(alpha = 0.7f), modifier = Modifier.size(14.dp))
                        Text(
                            state.s("ימים עם שעות אחרות", "Days with other hours"),
                            color = Palette.ivory.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    for (line in lines) {
                        Text(line, color = Palette.ivory.copy(alpha = 0.55f), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
