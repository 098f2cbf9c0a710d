package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.OpeningHours
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.ui.Palette
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin

// Draws a day's split bar with its shaded segments, draggable markers and time labels.
@Composable
fun ShiftSplitTimeline(
    hours: OpeningHours,
    splits: List<Int>,
    names: List<String>,
    en: Boolean,
    interactive: Boolean = true,
    onMove: (Int, Int) -> Unit,
) {
    // Non-English layouts run the timeline right to left.
    val rtl = !en
    // Placeholder until onSizeChanged reports the measured width.
    var width by remember { mutableStateOf(1f) }
    var dragging by remember { mutableStateOf<Int?>(null) }
    val density = LocalDensity.current
    // The open time, every split, then the extended close. N splits give N + 1 segments; two
    // splits give three.
    val cuts = listOf(hours.open) + splits + listOf(hours.extendedClose)
    val topPad = 30.dp
    val trackHeight = 72.dp

    // Layout is forced left-to-right so every x offset below is an absolute pixel. Mirroring comes
    // only from rtl in splitX and minuteAt; an inherited RTL direction would mirror the offsets a
    // second time.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    with(density) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(topPad + trackHeight + 64.dp)
            .onSizeChanged { width = it.width.toFloat() }
            .then(
                if (interactive) Modifier.pointerInput(splits, width) {
                    // Keyed on splits and width, so the gesture restarts with fresh values instead
                    // of hit-testing stale marker positions.
                    detectDragGestures(
                        onDragStart = { start ->
                            dragging = splits.indices.minByOrNull { abs(splitX(hours, rtl, splits[it], width) - start.x) }
                        },
                        onDragEnd = { dragging = null },
                        onDragCancel = { dragging = null },
                    ) { change, _ ->
                        change.consume()
                        dragging?.let { onMove(it, minuteAt(rtl, hours, change.position.x, width)) }
                    }
                } else Modifier,
            ),
    ) {
        Canvas(
            Modifier
                .fillMaxWidth()
                .height(trackHeight)
                .offset(y = topPad)
                .clip(RoundedCornerShape(18.dp)),
        ) {
            drawRoundRect(color = Palette.fill(0.05f), cornerRadius = CornerRadius(18.dp.toPx()))
            // min and abs keep the rectangle valid when rtl places xb left of xa.
            for (s in 0 until cuts.size - 1) {
                val xa = splitX(hours, rtl, cuts[s], size.width)
                val xb = splitX(hours, rtl, cuts[s + 1], size.width)
                drawRect(
                    color = shiftColor(s).copy(alpha = 0.10f),
                    topLeft = Offset(min(xa, xb), 0f),
                    size = Size(abs(xb - xa), size.height),
                )
            }
            // One bar per 5dp, centred in its slot. A partial slot at the end is dropped, so a
            // 302dp track gets 60 bars.
            val tick = 5.dp.toPx()
            val count = (size.width / tick).toInt()
            for (i in 0 until count) {
                val x = (i + 0.5f) * tick
                val minute = minuteAt(rtl, hours, x, size.width)
                // Each bar takes the colour of the segment its minute falls in.
                val seg = segment(splits, minute)
                // Amplitude depends only on the bar index, so the waveform is identical on every
                // recomposition. The weights sum to 1, so amp stays within 0.18 to 0.80 of the
                // track height.
                val amp = 0.18f + 0.62f * abs(
                    sin(i * 0.47) * 0.55 +
                        sin(i * 1.31 + 1.2) * 0.30 +
                        sin(i * 0.13) * 0.15,
                ).toFloat()
                val h = size.height * amp
                val w = 2.6f.dp.toPx()
                drawRoundRect(
                    color = shiftColor(seg).copy(alpha = 0.80f),
                    topLeft = Offset(x - w / 2, (size.height - h) / 2),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(w / 2),
                )
            }
        }

        for ((j, s) in splits.withIndex()) {
            val x = splitX(hours, rtl, s, width)
            val xDp = x.toDp()
            val active = dragging == j
            Box(
                Modifier
                    .offset(x = xDp - 1.dp, y = topPad - 4.dp)
                    .width(2.dp)
                    .height(trackHeight + 8.dp)
                    .background(Palette.ivory),
            )
            // The marker being dragged is drawn larger.
            val knob = if (active) 34.dp else 28.dp
            Box(
                Modifier
                    .offset(x = xDp - knob / 2, y = topPad + trackHeight / 2 - knob / 2)
                    .size(knob)
                    .background(Palette.ivory, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.SwapHoriz,
                    contentDescription = null,
                    tint = Palette.ink,
                    modifier = Modifier.size(14.dp),
                )
            }

            // Half of the 48dp chip plus a small margin keeps the time label inside the box.
            val chipHalf = 26.dp.toPx()
            // The maxOf keeps the upper bound at least chipHalf when the track is narrower than
            // two chips, because coerceIn throws when its minimum exceeds its maximum.
            val chipX = x.coerceIn(chipHalf, maxOf(chipHalf, width - chipHalf)).toDp()
            Text(
                ShiftSetupPlan.clock(s),
                Modifier
                    .offset(x = chipX - 24.dp, y = 0.dp)
                    .width(48.dp)
                    .background(Palette.ivory, CircleShape)
                    .padding(vertical = 2.dp),
                color = Palette.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
        }

        for (s in 0 until cuts.size - 1) {
            val xa = splitX(hours, rtl, cuts[s], width)
            val xb = splitX(hours, rtl, cuts[s + 1], width)
            // Labels get at least 40dp, otherwise the segment width less a 6dp gap.
            val segW = maxOf(40.dp.toPx(), abs(xb - xa) - 6.dp.toPx()).toDp()
            val midX = ((xa + xb) / 2f).toDp()
            Column(
                Modifier
                    .offset(x = midX - segW / 2f, y = topPad + trackHeight + 8.dp)
                    .width(segW),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Segments without a matching name get a blank label.
                Text(names.getOrElse(s) { "" }, color = shiftColor(s), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // Converts the segment's minutes to hours; 90 minutes gives 1.5.
                Text(
                    DurationFormat.hours((cuts[s + 1] - cuts[s]) / 60.0, en),
                    color = Palette.ivory.copy(alpha = 0.55f),
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }

        // Opening and closing labels swap corners under rtl because the layout itself is fixed
        // left-to-right.
        Text(
            ShiftSetupPlan.clock(hours.open),
            Modifier.align(if (rtl) Alignment.BottomEnd else Alignment.BottomStart).padding(horizontal = 4.dp),
            color = Palette.ivory.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            ShiftSetupPlan.clock(hours.extendedClose),
            Modifier.align(if (rtl) Alignment.BottomStart else Alignment.BottomEnd).padding(horizontal = 4.dp),
            color = Palette.ivory.copy(alpha = 0.5f),
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
    }
    }
}
