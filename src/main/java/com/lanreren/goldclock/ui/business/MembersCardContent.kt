/*
 * Renders one pending join request as a header, a read-only hint and a row of Decline and Approve
 * buttons. The header shows the avatar, the name, how long ago the request was made and a phone
 * button if there is a phone number. Nothing here changes the request itself. A tap only writes
 * the request into rejectTarget or approveTarget, and the caller watches those states to act on
 * it. Both buttons consult ms.value.isBusy: Decline checks it in its handler, while Approve passes
 * it as its enabled flag.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

// ── Pending Join Request Card ─────────────────────────────────────────────────

@Composable
internal fun ColumnScope.MembersCardContent(
    join: JoinRequest,
    state: ClockState,
    ms: State<ManagerState>,
    rejectTarget: MutableState<JoinRequest?>,
    approveTarget: MutableState<JoinRequest?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {

        // ── Header: avatar + name + date ────────────────────────────
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Passes the raw display name even when it is empty; the "No name" fallback below
            // applies only to the text.
            MemberAvatar(join.displayName, size = 42)

            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // state.s is given a Hebrew and an English string for every label on this card.
                Text(
                    join.displayName.ifEmpty { state.s("ללא שם", "No name") },
                    color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )

                // Days since request
                val daysSinceRequest = ChronoUnit.DAYS.between(
                    join.requestedAt.atZone(ZoneId.systemDefault()).toLocalDate(),
                    LocalDate.now()
                ).toInt()
                // The day count compares calendar dates in the device's default zone, not 24-hour
                // spans. A request at 23:50 seen at 00:10 the next day gives 1, so it shows
                // "yesterday". A requestedAt later than today gives a negative count, which falls
                // into the first branch and shows "today".
                val requestedAgo = when {
                    daysSinceRequest < 1 -> state.s("היום", "today")
                    daysSinceRequest == 1 -> state.s("אתמול", "yesterday")
                    // Two days gets its own phrase instead of the generic count template used from
                    // 3 upward.
                    daysSinceRequest == 2 -> state.s("לפני יומיים", "2 days ago")
                    else -> state.s("לפני $daysSinceRequest ימים", "$daysSinceRequest days ago")
                }
                // Prefix and phrase are joined directly, for example "Asked to join · 3 days ago".
                Text(
                    "${state.s("ביקש/ה להצטרף · ", "Asked to join · ")}$requestedAgo",
                    color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp
                )

                // Phone — tappable
                if (join.phone.isNotEmpty()) {
                    // With an empty phone the button is omitted entirely rather than shown blank.
                    PhoneButton(join.phone)
                }
            }
        }

        // ── App role hint (read-only) ───────────────────────────────
        // Reminds the approver that roles are chosen at approval time.
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Default.HowToReg, contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Palette.ivory.copy(alpha = 0.5f)
            )
            Text(
                state.s("באישור תבחר/י במה העובד/ת עובד/ת", "You choose their roles when approving"),
                color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp
            )
        }

        // ── Action Row ───────────────────────────────────────────────
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons use weight(1f), so they split the row width equally.
            BizSecondaryButton(
                text        = state.s("דחה", "Decline"),
                icon        = Icons.Default.Close,
                destructive = true,
                tint       = Palette.red,
                modifier    = Modifier.weight(1f)
            ) {
                // This button takes no enabled flag, so the busy check lives in the handler; a tap
                // while busy leaves rejectTarget unchanged.
                if (!ms.value.isBusy) rejectTarget.value = join
            }

            BizPrimaryButton(
                text     = state.s("אשר", "Approve"),
                icon     = Icons.Default.Check,
                enabled  = !ms.value.isBusy,
                compact  = true,
                modifier = Modifier.weight(1f)
            ) {
                // No busy check here; this handler relies on the enabled flag passed above.
                approveTarget.value = join
            }
        }
    }
}
