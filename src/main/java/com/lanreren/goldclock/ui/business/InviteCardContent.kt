/*
 * Renders the body of a business invite card as one centered column: a heading, the join code in
 * large monospace type, a status chip and, for usable invites only, the expiry time. The class
 * holds the clock state, code, invite and formatter as fixed values. Content reads them each time
 * it composes. The days-left text is therefore worked out from Instant.now() on each recomposition
 * rather than being stored.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * The formatter is applied directly to invite.expiresAt, an Instant, so it needs a zone set if its
 * pattern uses date or time fields; otherwise format throws.
 */
internal class InviteCardContent(
    val state: ClockState,
    val code: String,
    val invite: Invite,
    val formatter: DateTimeFormatter
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                state.s("קוד העסק", "BUSINESS CODE"),
                color = Palette.gold.copy(alpha = 0.85f), fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp
            )
            // Split a six-character code into two groups of three.
            val formatted = if (code.length == Invite.codeLength) "${code.take(3)}  ${code.takeLast(3)}" else code
            // Only a code whose length equals Invite.codeLength is split, with two spaces between
            // the halves; any other length is shown unchanged. The code text dims to
            // Palette.soft(0.4f) whenever invite.isUsable is false.
            LTRText(formatted, size = 40, weight = FontWeight.Bold,
                color = if (invite.isUsable) Palette.goldSoft else Palette.soft(0.4f),
                fontFamily = FontFamily.Monospace)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Revoked is checked before expired, so an invite that is both shows only the
                // Revoked chip.
                when {
                    invite.isRevoked -> BizChip(state.s("בוטל", "Revoked"), Palette.red, icon = Icons.Default.Close)
                    invite.isExpired -> BizChip(state.s("פג תוקף", "Expired"), Palette.red, icon = Icons.Default.Schedule)
                    else -> {
                        // DAYS.between counts whole 24-hour spans and drops the rest. With 47
                        // hours left it gives 1 ("1 day left"), and with 20 hours left it gives 0
                        // ("expires today"). A negative count, where expiresAt has passed but
                        // isExpired is false, is clamped to 0.
                        val days = maxOf(0, ChronoUnit.DAYS.between(Instant.now(), invite.expiresAt).toInt())
                        val validStr = "${state.s("פעיל · ", "Active · ")}${
                            when {
                                days == 0 -> state.s("פג היום", "expires today")
                                days == 1 -> state.s("עוד יום", "1 day left")
                                else -> state.s("עוד $days ימים", "$days days left")
                            }
                        }"
                        BizChip(validStr, Palette.ok, icon = Icons.Default.Check)
                    }
                }
            }
            // The "Valid until" line follows the same isUsable test as the code color above, not
            // the chip's revoked and expired checks.
            if (invite.isUsable) {
                Text(
                    state.s("בתוקף עד", "Valid until"),
                    color = Palette.ivory.copy(alpha = 0.6f), fontSize = 12.sp
                )
                LTRText(formatter.format(invite.expiresAt), size = 12, color = Palette.ivory.copy(alpha = 0.6f))
            }
        }
    }
}
