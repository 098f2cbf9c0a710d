package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A labelled value row above a slider flanked by two icons, with a hint line beneath.
@Composable
private fun MeasureSlider(
    low: ImageVector,
    high: ImageVector,
    label: String,
    hint: String,
    value: Double,
    format: (Double) -> String,
    onChange: (Double) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .appChip(20)
                .padding(horizontal = 16.dp)
                .padding(top = 10.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = Palette.ivory, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // The weighted spacer pushes the formatted value to the far edge of the row.
                Spacer(Modifier.weight(1f))
                Text(format(value), color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // Forcing left-to-right keeps the low icon and the slider's minimum on the left even
            // in right-to-left locales, so the two icons never swap sides relative to the track.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The icons have no content description because the label and value text above
                    // already state what the slider controls.
                    Icon(low, null, Modifier.size(16.dp), tint = Palette.soft(0.45f))
                    // Seven steps give nine stops (0, 0.125, … 1), matching the eighth-snapping in
                    // onValueChange; for example, a drag to 0.3 gives 0.3 / 0.125 = 2.4, which
                    // rounds to 2 and reports 0.25.
                    Slider(
                        value = value.toFloat(),
                        // Snap to the nearest eighth and keep within 0..1
                        onValueChange = { onChange((Math.round(it / 0.125) * 0.125).coerceIn(0.0, 1.0)) },
                        modifier = Modifier.weight(1f),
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
                    Icon(high, null, Modifier.size(16.dp), tint = Palette.soft(0.45f))
                }
            }
        }
        // The hint sits outside the chip, under the whole control.
        Text(hint, color = Palette.soft(0.5f), fontSize = 12.sp)
    }
}
