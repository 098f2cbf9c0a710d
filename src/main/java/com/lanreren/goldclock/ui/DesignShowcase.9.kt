package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All figures are fixed sample values; only `money` and the language choice come from the caller.
 */
@Composable
private fun BentoPreviewBody(english: Boolean, money: String) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Hero "state" tile
        Column(
            modifier = appCard(Modifier.fillMaxWidth(), padding = 14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Box(Modifier.size(7.dp).background(Palette.ok, CircleShape))
                Text(
                    if (english) "ACTIVE" else "\u05e4\u05e2\u05d9\u05dc",
                    color = Palette.ok, fontSize = 9.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp,
                )
                // The weighted spacer pushes the elapsed time to the far end of the row, away from
                // the status label.
                Spacer(Modifier.weight(1f))
                Ltr {
                    // 4380 seconds is 1 h 13 min. The TODAY tile uses the same value so the two
                    // readings agree.
                    ShowcaseElapsedTime(seconds = 4380, color = Palette.text, weight = FontWeight.SemiBold)
                }
            }
            Ltr {
                // Main amount large, last two characters smaller and faded
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = Palette.ivory, fontSize = 38.sp, fontWeight = FontWeight.Bold)) {
                            // Splits `money` so its last two characters render smaller and faded,
                            // e.g. "₪1,234.56" gives "₪1,234." large and "56" small. If `money`
                            // has fewer than two characters, the large part is empty and the whole
                            // string renders small; neither call throws.
                            append(money.dropLast(2))
                        }
                        withStyle(
                            SpanStyle(
                                color = Palette.ivory.copy(alpha = 0.45f),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        ) {
                            append(money.takeLast(2))
                        }
                    },
                    maxLines = 1,
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // 0.62 must match the "62%" in the label beside it, so change both together.
                ProgressRail(0.62, Modifier.weight(1f))
                Text(
                    if (english) "62% of today's goal" else "62% \u05de\u05d9\u05e2\u05d3 \u05d4\u05d9\u05d5\u05dd",
                    color = Palette.dim, fontSize = 9.5.sp,
                )
            }
        }
        // Stat tiles
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both tiles take weight 1f, so they split the row width equally. The row's top
            // alignment keeps them level if their heights differ.
            Column(
                modifier = appCard(Modifier.weight(1f), padding = 12.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(if (english) "TODAY" else "\u05d4\u05d9\u05d5\u05dd", color = Palette.dim, fontSize = 9.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                Ltr { ShowcaseElapsedTime(seconds = 4380) }
                Ltr { MoneyReading(money = "₪145", size = 17) }
            }
            Column(
                modifier = appCard(Modifier.weight(1f), padding = 12.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                Text(if (english) "THIS WEEK" else "\u05d4\u05e9\u05d1\u05d5\u05e2", color = Palette.dim, fontSize = 9.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                Ltr { MoneyReading(money = "₪612", size = 17) }
                // The fixed height and single line make a longer label get cut off instead of
                // wrapping and making this tile taller.
                Text(
                    if (english) "\u2197 12% vs last week"
                    else "\u2197 12% \u05de\u05d4\u05e9\u05d1\u05d5\u05e2 \u05e9\u05e2\u05d1\u05e8",
                    color = Palette.ok, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.height(20.dp),
                    maxLines = 1,
                )
            }
        }
        // Shift card
        PreviewShiftCard(english = english)
        // Goals card
        PreviewGoalsCard(english = english)
    }
}
