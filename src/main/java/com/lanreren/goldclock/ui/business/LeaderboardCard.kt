/*
 * Renders a monthly hours leaderboard card from per-business state held in LeaderboardStore,
 * collected as Compose state together with a set of busy keys and a server availability flag. When
 * the business id changes, the card asks the store to prepare and then refresh that business.
 * LeaderboardCard decides whether to show anything, then lays out a header, manager-only controls,
 * a ranking trimmed differently for managers and workers, the viewer's own place, last month's
 * winners and a personal opt-out switch. Switch callbacks launch store calls in the composition's
 * coroutine scope and put any returned BusinessError into local state, which drives the error
 * alert. LeaderRow draws one ranked entry, and Bar draws the proportional strip used by those rows
 * and by the own-place block.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.LeaderboardRow
import com.lanreren.goldclock.business.service.LeaderboardStore
import com.lanreren.goldclock.ui.GoldSwitch
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard
import kotlinx.coroutines.launch

/**
 * "Top of the month" leaderboard card for workers and managers. It shows only
 * hours. A manager can additionally switch it on/off and see the full ranking.
 */
@Composable
fun LeaderboardCard(business: Business, canManage: Boolean, compact: Boolean) {
    // A map keyed by business id, so one store can serve several cards and each card picks out its
    // own entry.
    val states by LeaderboardStore.states.collectAsState()
    // A set of string keys of the form "load|id", "enable|id" and "hide|id". A key being present
    // gates the spinner and the two switches for that business.
    val busySet by LeaderboardStore.busy.collectAsState()
    // Server-side flag: without it the card isn't shown at all.
    val leaderboardAvailable by LeaderboardStore.serverHasLeaderboard.collectAsState()
    // Tied to this composition, so coroutines launched by the switches are cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val english = LocalUser.isEnglish

    // Remembered without a key, so the expanded or collapsed state carries over a recomposition
    // and even a change of business.
    var showAll by remember { mutableStateOf(false) }
    // Set by either switch callback when the store reports a failure, and reset to null when the
    // alert is dismissed.
    var error by remember { mutableStateOf<BusinessError?>(null) }
    // Falls back to the store's own lookup when the collected map has no entry yet, so the first
    // frame has a state before prepare and refresh have run.
    val state = states[business.id] ?: LeaderboardStore.state(business.id)

    // Keyed on the id, so a new business cancels the running effect and starts again. prepare is
    // called before refresh, and refresh takes the whole Business object.
    LaunchedEffect(business.id) {
        LeaderboardStore.prepare(business.id)
        LeaderboardStore.refresh(business)
    }
    // Emitted before the early returns below, so the alert is still part of the composition even
    // when the card itself hides.
    BizErrorAlert(error) { error = null }

    // Hidden when the server has no leaderboard, or when it's off and the user
    // can't manage it (there would be no switch to turn it on).
    if (!leaderboardAvailable) return
    // Workers see nothing while the leaderboard is off. Managers fall through so they keep the
    // switch that turns it back on.
    if (!state.prefs.leaderboardEnabled && !canManage) return

    // Drives the card highlight, the subtitle text and whether any of the ranking sections below
    // are drawn.
    val enabled = state.prefs.leaderboardEnabled
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appCard(radius = BizUI.corner, padding = 0, highlighted = enabled)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Header — gold trophy.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(Palette.gold.copy(alpha = 0.16f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.EmojiEvents, null, tint = Palette.gold, modifier = Modifier.size(18.dp))
            }
            // Weighted to take the leftover width, which pushes the loading spinner to the end of
            // the header row.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    s("מובילי החודש", "Top of the month"),
                    color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
                )
                // When off, the subtitle just says so. When on, it joins the month name and the
                // people count with " · ", and shows only the count if the month name comes back
                // empty.
                val month = if (!enabled) s("כבוי", "Off")
                    else {
                        val monthName = LeaderboardStore.monthName(state.month, english)
                        val people = bizCount(
                            state.rankedCount,
                            "עובד/ת אחד/ת", "עובדים",
                            "person", "people", english
                        )
                        if (monthName.isEmpty()) people else "$monthName · $people"
                    }
                Text(month, color = Palette.soft(0.55f), fontSize = 12.sp)
            }

            // The spinner needs both a running load and no finished load (loadedAt still null).
            // Later background refreshes therefore do not show it again.
            if ("load|${business.id}" in busySet && state.loadedAt == null) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Palette.gold, strokeWidth = 2.dp)
            }
        }

        // Owner controls (managers only), shown whether or not the leaderboard is on,
        // so a manager can always turn it back on.
        if (canManage) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // The switch ignores taps while an "enable" request for this business is in
                // flight, which prevents overlapping setEnabled calls.
                SwitchLine(
                    title = s("להציג לצוות טבלת מובילים", "Show the team a leaderboard"),
                    checked = enabled, bold = true,
                    enabled = "enable|${business.id}" !in busySet
                ) { v ->
                    scope.launch {
                        // setEnabled returns a nullable error; only a non-null result is stored,
                        // so a success leaves any earlier error untouched.
                        LeaderboardStore.setEnabled(v, business)?.let { error = it }
                    }
                }
                Text(
                    s(
                        "מוצגות רק שעות עבודה, בלי שכר. כל עובד/ת יכול/ה לבחור לא להופיע.",
                        "Only hours worked are shown, never pay. Anyone can choose not to appear."
                    ),
                    color = Palette.soft(0.55f), fontSize = 12.sp
                )
            }
        }

        // With the leaderboard off, everything below is skipped, so a manager then sees only the
        // header and the switch.
        if (enabled) {
            val ranked = state.ranked
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                if (canManage) {
                    // Manager: the full list (or top 5).
                    if (ranked.isEmpty()) leaderboardCardEmptyText()
                    // Collapsed, the list shows the first five rows. For example, with 8 ranked
                    // the manager sees 5 rows and a "Full ranking (8)" link, and tapping it shows
                    // all 8.
                    for (row in (if (showAll) ranked else ranked.take(5))) LeaderRow(row)
                    if (ranked.size > 5) {
                        Text(
                            if (showAll) s("הצג פחות", "Show less")
                            else s("כל הדירוג (${ranked.size})", "Full ranking (${ranked.size})"),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { showAll = !showAll }
                                .wrapContentWidth(Alignment.CenterHorizontally),
                            color = Palette.gold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                } else {
                    // Worker: just the podium, then their own place below it.
                    val podium = ranked.take(3)
                    // Workers see at most the top three, with no expand link.
                    if (podium.isEmpty()) leaderboardCardEmptyText()
                    else for (row in podium) LeaderRow(row)
                }
            }

            // The worker's own position (and/or hidden state).
            val me = state.me
            // Suppressed in the compact form; a worker on the podium already sees their row above.
            if (!compact && me != null && (canManage || (me.place ?: 99) > 3)) {
                // Shown only outside the compact form and when the store has a "me" entry.
                // Managers always get it. For a worker, a missing place counts as 99, so place 2
                // hides the block (the row is already on the podium), while place 7 or no place
                // shows it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Palette.fill(0.06f))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            s("המקום שלי", "My place"), modifier = Modifier.weight(1f),
                            color = Palette.soft(0.6f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                        )
                        LTRText(
                            DurationFormat.hours(me.hours, english),
                            15, FontWeight.SemiBold, Palette.goldSoft
                        )
                    }
                    // Checked in order: hidden wins even if a place is set, then a ranked place,
                    // and otherwise the "no hours yet" message.
                    if (me.hidden) {
                        Text(
                            s(
                                "את/ה לא מופיע/ה בטבלה. השעות שלך מוצגות רק לך.",
                                "You're not in the ranking. Your hours are shown only to you."
                            ),
                            color = Palette.ivory, fontSize = 14.sp
                        )
                    } else if (me.place != null) {
                        // The count comes from me.rankedCount rather than the state's count. In
                        // English this reads like "#4 of 12".
                        val place = me.place; val count = me.rankedCount
                        val prefix = if (english) "#$place of " else "מקום $place מתוך "
                        Text(
                            text = prefix + count,
                            color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                        )
                        // The bar fraction is taken as given here; Bar clamps it.
                        Bar(me.bar, Palette.gold.copy(alpha = 0.75f))
                    } else {
                        Text(
                            s("עוד אין לך שעות החודש.", "No hours yet this month."),
                            color = Palette.ivory, fontSize = 14.sp
                        )
                    }
                }
            }

            // Last month's winners.
            val winners = state.lastMonthWinners
            // The whole block is skipped when there are no winners, so winners.first() further
            // down always has an element.
            if (winners.isNotEmpty()) {
                val lastMonth = LeaderboardStore.monthName(state.lastMonth, english)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Palette.gold.copy(alpha = 0.10f))
                        .border(1.dp, Palette.gold.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Icon(Icons.Default.MilitaryTech, null, tint = Palette.gold, modifier = Modifier.size(22.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                        Text(
                            if (winners.size > 1) s("עובדי החודש · $lastMonth", "Employees of the month · $lastMonth")
                            else s("עובד/ת החודש · $lastMonth", "Employee of the month · $lastMonth"),
                            color = Palette.soft(0.6f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                        )
                        // Names are joined with " · ", and the viewer's own entry is replaced by
                        // the "You!" label instead of their display name.
                        Text(
                            winners.joinToString(" · ") { if (it.isMe) s("את/ה!", "You!") else it.displayName },
                            color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Only the first winner's hours are shown, even when several winners are
                    // listed.
                    LTRText(
                        DurationFormat.hours(winners.first().hours, english),
                        12, FontWeight.SemiBold, Palette.soft(0.6f)
                    )
                }
            }

            // Personal opt-out — anyone, including the manager. Hidden in the compact form.
            if (!compact) Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // Available to everyone, managers included, but only while the leaderboard is on.
                // It is gated by the "hide" busy key and reports errors the same way as the enable
                // switch.
                SwitchLine(
                    title = s("לא להופיע בטבלת המובילים", "Don't show me on the leaderboard"),
                    checked = state.prefs.leaderboardHidden, bold = false,
                    enabled = "hide|${business.id}" !in busySet
                ) { v ->
                    scope.launch {
                        LeaderboardStore.setHidden(v, business)?.let { error = it }
                    }
                }
                Text(
                    s(
                        "אחרים לא יראו אותך בדירוג. את השעות שלך תמשיך/י לראות.",
                        "Others won't see you in the ranking. You still see your own hours."
                    ),
                    color = Palette.soft(0.5f), fontSize = 12.sp
                )
            }
        }
    }
}

/** A label + gold switch row; changes are ignored while [enabled] is false. */
@Composable
private fun SwitchLine(title: String, checked: Boolean, bold: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title, modifier = Modifier.weight(1f),
            color = Palette.ivory, fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal
        )
        // GoldSwitch still receives the store's checked value. While disabled, the tap is dropped
        // and the store is never called.
        GoldSwitch(checked) { if (enabled) onChange(it) }
    }
}

/**
 * Prefers rank over place and falls back to 0 when both are null. A 0 passes the place <= 3
 * checks, so it gets the tinted podium badge with the text "0". First place gets solid gold with
 * onAccent text, places 2 to 3 a tinted gold badge, and the rest a neutral fill.
 */
@Composable
private fun LeaderRow(row: LeaderboardRow) {
    val place = row.rank ?: row.place ?: 0
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rank badge — gold for the podium.
            Box(
                modifier = Modifier
                    .size(26.dp)
                    .background(
                        when {
                            place == 1 -> Palette.gold
                            place <= 3 -> Palette.gold.copy(alpha = 0.22f)
                            else -> Palette.fill(0.10f)
                        },
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "$place",
                    color = when {
                        place == 1 -> Palette.onAccent
                        place <= 3 -> Palette.gold
                        else -> Palette.soft(0.7f)
                    },
                    fontSize = 13.sp, fontWeight = FontWeight.Bold
                )
            }

            // An empty display name is shown as an ellipsis, and the name is limited to one line.
            Text(
                row.displayName.ifEmpty { "…" },
                color = if (row.isMe) Palette.gold else Palette.ivory,
                fontSize = 14.sp,
                fontWeight = if (row.isMe) FontWeight.Bold else FontWeight.SemiBold,
                maxLines = 1
            )
            // The viewer's own row is marked both by gold bold text and by this extra label.
            if (row.isMe) {
                Text(s("(את/ה)", "(you)"), color = Palette.soft(0.55f), fontSize = 12.sp)
            }

            // The weighted spacer pushes the hours to the end of the row whatever the name length.
            Spacer(Modifier.weight(1f))
            LTRText(
                DurationFormat.hours(row.hours, LocalUser.isEnglish),
                15, FontWeight.SemiBold, Palette.goldSoft
            )
        }
        // First place gets a solid gold bar, all other rows a half-transparent one.
        Bar(row.bar, if (place == 1) Palette.gold else Palette.gold.copy(alpha = 0.55f))
    }
}

/**
 * Draws a 6dp pill-shaped track across the full width with a filled part whose width follows the
 * fraction.
 */
@Composable
private fun Bar(fraction: Double, color: Color) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(CircleShape)
            .background(Palette.fill(0.08f))
    ) {
        // Clamps the fraction before scaling. For example, on a 300dp track a fraction of 0.4
        // gives 120dp, and 1.7 gives the full 300dp.
        val w = maxWidth * fraction.coerceIn(0.0, 1.0).toFloat()
        // Never narrower than 6dp, so a zero or negative fraction still shows a small round dot
        // rather than nothing.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(maxOf(6.dp, w))
                .clip(CircleShape)
                .background(color)
        )
    }
}
