/*
 * Draws a fixed-size, non-interactive preview of the clock widget that fits its available space
 * and reacts to a horizontal drag. BoxWithConstraints supplies the space used to compute a fit
 * factor, and the drag supplies a pixel offset. A remembered layout lambda uses both to report a
 * shrunken footprint, and a scale modifier then shrinks the drawing to match. Only the canvas
 * contents take the chosen layout direction.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Fits a fixed-size preview canvas into the available space, shifts and shrinks it
 * slightly by the drag amount, and lays it out left-to-right or right-to-left
 * depending on [en].
 */
@Composable
private fun PreviewCard(en: Boolean, drag: Float) {
    val canvasW = 330.dp
    val canvasH = 600.dp
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        val density = LocalDensity.current
        // The fit never exceeds 1, so the canvas can shrink but never grow; for example, 250×700
        // dp gives min(234/330, 692/600, 1) ≈ 0.709.
        val fit = minOf((maxWidth - 16.dp) / canvasW, (maxHeight - 8.dp) / canvasH, 1f)
        // This is a pixel offset at 35% of the drag, with sign kept: a drag of -100 gives -35.
        val offset = (drag * 0.35f).roundToInt()
        // These copies are the remember keys, so the layout lambda is rebuilt only when fit or
        // offset changes.
        val frozenFit = fit
        val frozenOffset = offset
        // Measures the content at full size, reports the scaled size and centres it, shifted sideways by the drag.
        val placement = remember<MeasureScope.(Measurable, Constraints) -> MeasureResult>(frozenFit, frozenOffset) {
            { measurable, constraints ->
                val p = measurable.measure(Constraints())
                // For example, a 990 px canvas at fit 0.709 reports 702 px.
                val w = (p.width * frozenFit).roundToInt()
                val h = (p.height * frozenFit).roundToInt()
                layout(w, h) {
                    // The offset is negative when fit is below 1, centring the full-size placeable
                    // over the smaller reported box; with the numbers above it is (702 - 990) / 2
                    // = -144 px.
                    p.placeRelative(((w - p.width) / 2f).roundToInt() + frozenOffset, ((h - p.height) / 2f).roundToInt())
                }
            }
        }
        // A drag of 0 scales by exactly fit, and a drag of 900 px or more caps the extra shrink at
        // 5%.
        Box(
            Modifier
                .layout(placement)
                .scale(
                    fit * (1f - min(abs(drag) / 1800f, 0.05f)),
                ),
        ) {
            // The direction switch applies to the canvas subtree only, so the outer placement
            // above is unaffected.
            CompositionLocalProvider(
                LocalLayoutDirection provides if (en) LayoutDirection.Ltr else LayoutDirection.Rtl,
            ) {
                Box(
                    Modifier
                        .size(canvasW, canvasH)
                        .shadow(12.dp, RoundedCornerShape(8.dp))
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF070B12))
                        .border(1.dp, Color(0xFF1B2230), RoundedCornerShape(8.dp)),
                ) {
                    Box(Modifier.align(Alignment.Center)) {
                        // The widget gets constant sample values, so the preview never follows the
                        // real clock.
                        GoldClockWidgetCard(
                            palette = ClockPalette.Dark,
                            day = DayFormat.WeekdayLabel(weekday = 6, syr = !en, en = en),
                            numeral = "12",
                            hours = "6",
                            minutes = "00",
                            nowFraction = 0.472f,
                            daylight = true,
                            en = en,
                            modifier = Modifier.size(180.dp, 170.dp),
                        )
                    }
                }
            }
        }
    }
}
