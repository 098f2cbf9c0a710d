/*
 * Formats a progress fraction as a whole percent using Locale.US, so 0.456 shows as "46%", in
 * small, dim monospace text.
 */
package com.lanreren.goldclock.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import java.util.Locale

/** The small % readout of the classic clock. */
@Composable
internal fun ClassicClockPercentLabel(progress: Double) {
    Text(
        text = String.format(Locale.US, "%.0f%%", progress * 100),
        color = Palette.soft(0.40f),
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
    )
}
