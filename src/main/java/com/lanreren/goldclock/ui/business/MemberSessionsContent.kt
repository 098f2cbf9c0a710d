/*
 * Draws a list of work sessions into a Column supplied by the caller, one row per session with
 * hairline separators between rows. The class holds the sessions and two shared Compose states:
 * `now` drives staleness and live worked time, and `editingSession` receives the tapped closed
 * session for whoever observes it. Each row has a details column on the left and worked hours on
 * the right. The details column stacks the day, the time range or open start, an optional shift
 * title, the tags, and the original times of an edited session. Visible wording goes through
 * `state.s` with the Hebrew text first and the English second, while `isEnglish` is passed to
 * calendar and duration formatting.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import java.time.Instant

// Rows of the member's sessions; tapping a closed session opens it for editing.
internal class MemberSessionsContent(
    private val sessions: List<WorkSession>,
    private val manager: ManagerViewModel,
    private val now: MutableState<Instant>,
    private val editingSession: MutableState<WorkSession?>,
    private val isEnglish: Boolean,
    private val calendar: BusinessCalendar,
    private val state: ClockState,
) {
    /**
     * The opt-in is required because `FlowRow` below is an experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Using the caller's `ColumnScope` as receiver places rows and hairlines directly into
        // that Column; an empty session list emits nothing.
        with(columnScope) {
            sessions.forEachIndexed { index, session ->
                val shift = session.plannedShiftID?.let { manager.shift(it) }
                // Reading `now.value` during composition subscribes this content to changes of
                // `now`, so staleness and worked time recompose as the clock state advances.
                val rowNow = now.value
                val stale = session.isStale(rowNow)
                // The click is disabled while a session is open, so only closed sessions can be
                // written to `editingSession`.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !session.isOpen) { editingSession.value = session }
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // `weight(1f)` gives the details column all the width left over after the
                    // hours text on the right.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // A session that does not count is dimmed and struck through; the same
                        // `counts` flag also dims its range and its hours.
                        Text(
                            calendar.dayLabel(session.startTime, isEnglish),
                            color = if (session.counts) Palette.ivory else Palette.soft(0.45f),
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                            textDecoration = if (!session.counts) TextDecoration.LineThrough else null,
                        )

                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A session with an end time shows "start–end". A session whose end
                            // time is null shows "from" plus its start, always in gold whether or
                            // not it counts.
                            session.endTime?.let { end ->
                                LTRText(
                                    calendar.timeString(session.startTime) + "–" + calendar.timeString(end),
                                    13,
                                    FontWeight.SemiBold,
                                    if (session.counts) Palette.goldSoft else Palette.soft(0.4f),
                                )
                            } ?: run {
                                Text(
                                    state.s("מ-", "from "),
                                    color = Palette.ivory.copy(alpha = 0.55f),
                                    fontSize = 13.sp
                                )
                                LTRText(
                                    calendar.timeString(session.startTime), 13,
                                    FontWeight.SemiBold, Palette.goldSoft
                                )
                            }
                            // The shift title goes after the word in the Hebrew form and before it
                            // in the English form, and is clipped to one line.
                            if (shift != null) {
                                Text(
                                    state.s(
                                        "משמרת ${shift.title(calendar, isEnglish)}",
                                        "${shift.title(calendar, isEnglish)} shift"
                                    ),
                                    color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp, maxLines = 1
                                )
                            }
                        }
                        // `FlowRow` wraps the tags onto further lines when they do not fit the row
                        // width.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            SessionTags(session, stale, state)
                        }
                        // Copying to a local value lets the null check below hold for its use
                        // inside the Row.
                        val originalStart = session.originalStart
                        // Original times show only for edited sessions that kept an original
                        // start. The original end is appended only when present, so a missing end
                        // leaves just the original start.
                        if (session.edited && originalStart != null) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    state.s("במקור:", "Originally:"),
                                    color = Palette.soft(0.45f), fontSize = 11.sp
                                )
                                LTRText(
                                    calendar.timeString(originalStart) +
                                            (session.originalEnd?.let { "–" + calendar.timeString(it) } ?: ""),
                                    11, color = Palette.ivory.copy(alpha = 0.55f),
                                )
                            }
                        }
                    }
                    // A stale session shows its stored seconds; otherwise work counts up to now.
                    val worked = if (stale) session.workedSeconds.toDouble()
                    else session.worked(now.value)
                    // `worked` is in seconds and is divided by 3600 before formatting, so 5400
                    // seconds becomes 1.5 hours.
                    Text(
                        DurationFormat.hours(worked / 3600, isEnglish),
                        color = if (session.counts) Palette.ivory else Palette.soft(0.4f),
                        fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                // Only rows before the last get a separator, so n sessions produce n−1 hairlines.
                if (index != sessions.lastIndex) Hairline(10)
            }
        }
    }
}
