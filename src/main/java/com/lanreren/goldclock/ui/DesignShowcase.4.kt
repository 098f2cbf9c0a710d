package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import kotlin.math.roundToInt

/**
 * Sliders for the glass level and the wallpaper contrast, followed by the wallpaper row.
 */
@Composable
private fun TuneControls(
    model: EarningsViewModel,
    state: ClockState,
) {
    // Read once here and captured by both format lambdas.
    val isEnglish = state.isEnglish
    // Zero or below reads "Off". Any other value shows as a rounded percent, so 0.375 shows "38%".
    TuneSlider(
        title = if (isEnglish) "Liquid Glass" else "זכוכית נוזלית",
        value = Palette.glassLevel,
        format = { d ->
            if (d <= 0.0) (if (isEnglish) "Off" else "כבוי") else "${(d * 100).roundToInt()}%"
        },
        onChange = { model.glassLevel = it },
    )
    // Same formatting as the glass slider, but zero reads "None". The displayed value is read from
    // Palette.design, while changes are written to the model.
    TuneSlider(
        title = if (isEnglish) "Contrast" else "ניגודיות",
        value = Palette.design.wallpaperDim,
        format = { d ->
            if (d <= 0.0) (if (isEnglish) "None" else "ללא") else "${(d * 100).roundToInt()}%"
        },
        onChange = { model.wallpaperDim = it },
    )
    WallpaperRow(model, state)
}

/** A full-width, weight-balanced tune row (label + live value + slider). */
@Composable
private fun TuneSlider(
    title: String,
    value: Double,
    format: (Double) -> String,
    onChange: (Double) -> Unit,
) {
    // Label and live value share the first row; the slider sits below them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .appChip(20)
            .padding(horizontal = 16.dp)
            .padding(top = 10.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = title, color = Palette.ivory, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes all free width, pushing the value to the row's far edge.
            Spacer(Modifier.weight(1f))
            Text(
                text = format(value), color = Palette.gold, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The slider is always LTR so the minimum is the left edge; values snap to steps of 0.125.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // steps = 7 gives nine stops, 0, 0.125 … 1, matching the rounding below. For example,
            // a raw 0.3 becomes 2.4 steps, which rounds to 2 and is stored as 0.25. coerceIn keeps
            // the result within 0..1.
            Slider(
                value = value.toFloat(),
                onValueChange = { v -> onChange((((v / 0.125).roundToInt()) * 0.125).coerceIn(0.0, 1.0)) },
                valueRange = 0f..1f,
                steps = 7,
                colors = SliderDefaults.colors(
                    thumbColor = Palette.gold,
                    activeTrackColor = Palette.gold,
                    activeTickColor = Color.Transparent,
                    inactiveTrackColor = Palette.fill(0.15f),
                    inactiveTickColor = Color.Transparent,
                ),
            )
        }
    }
}
