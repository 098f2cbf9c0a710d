/*
 * Lays out the allowed-radius section of the work location settings: a label row with the current
 * radius, the radius controls and a GPS accuracy hint. The same radius state is read here and
 * handed to the controls, so a change made there recomposes the displayed value.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.service.GeofenceService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

@Composable
internal fun WorkLocationColumnContent(state: ClockState, en: Boolean, radius: MutableState<Double>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            // The weight gives the label all spare width, which pushes the radius value to the end
            // of the row.
            Text(state.s("רדיוס מותר", "Allowed radius"), modifier = Modifier.weight(1f), color = Palette.ivory, fontSize = 14.sp)
            LTRText(GeofenceService.distanceString(radius.value, en), 14, FontWeight.SemiBold, Palette.gold)
        }
        // Forcing left-to-right keeps the controls in the same order even when the surrounding
        // layout is right-to-left for Hebrew.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) { WorkLocationRadiusControls(radius) }
        Text(
            state.s(
                "דיוק ה-GPS בעיר הוא בדרך כלל 20–60 מ\u05f3. מומלץ לפחות 100 מ\u05f3 כדי לא לחסום עובדים בכניסה.",
                "Urban GPS accuracy is usually 20–60 m. At least 100 m is recommended so staff at the door aren't blocked.",
            ),
            color = Palette.soft(0.45f),
            fontSize = 12.sp,
        )
    }
}
