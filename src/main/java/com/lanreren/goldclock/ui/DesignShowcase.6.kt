package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static preview of the clock screen in the current Palette.style. When z is true every label is
 * English, otherwise Hebrew.
 */
@Composable
private fun PreviewClock(z: Boolean) {
    val style = Palette.style
    // A fixed sample amount; only the Bento and Classic bodies receive it.
    val money = "₪182.4530"
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = if (style == AppStyle.CLASSIC) 18.dp else 14.dp)
            .padding(top = 26.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.spacedBy(if (style == AppStyle.CLASSIC) 14.dp else 10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Top row: history and work icons on one side, work and settings icons on the other
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when (style) {
                    AppStyle.POP -> {
                        PIcon(Icons.Filled.History, 30, 15); PIcon(Icons.Filled.Work, 30, 15)
                        // Weight pushes the second icon pair to the far edge of the row.
                        Spacer(Modifier.weight(1f))
                        PIcon(Icons.Filled.Work, 30, 15); PIcon(Icons.Filled.Settings, 30, 15)
                    }
                    AppStyle.BENTO -> {
                        PIcon(Icons.Filled.History, 30, 10); PIcon(Icons.Filled.Work, 30, 10)
                        // Here the weighted title column does the spacer's job, so the title stays
                        // centred between the two icon pairs.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(if (z) "Sea Restaurant" else "מסעדת הים", color = Palette.ivory, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                            Text(if (z) "Wednesday, 16 September" else "יום רביעי, 16 בספטמבר", color = Palette.dim, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                        }
                        PIcon(Icons.Filled.Work, 30, 10); PIcon(Icons.Filled.Settings, 30, 10)
                    }
                    AppStyle.CLASSIC -> {
                        Icon(Icons.Filled.History, null, Modifier.size(15.dp), tint = Palette.gold)
                        Icon(Icons.Filled.Work, null, Modifier.size(15.dp), tint = Palette.gold)
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Filled.Work, null, Modifier.size(15.dp), tint = Palette.gold)
                        Icon(Icons.Filled.Settings, null, Modifier.size(15.dp), tint = Palette.gold)
                    }
                }
            }
            // Site caption centred over the top row (Classic only)
            if (style == AppStyle.CLASSIC) {
                // Drawn over the row in the same Box. Centre alignment places it between the icons
                // without taking up row space.
                Text(if (z) "SEA RESTAURANT" else "מסעדת הים", modifier = Modifier.align(Alignment.Center),
                    color = Palette.gold.copy(alpha = 0.85f), fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 2.sp)
            }
        }

        when (style) {
            AppStyle.POP -> PopPreviewBody(z)
            AppStyle.BENTO -> BentoPreviewBody(z, money)
            AppStyle.CLASSIC -> ClassicPreviewBody(z, money)
        }

        // Takes all leftover height so the start button sits at the bottom. This only works
        // because the column fills a bounded height.
        Spacer(Modifier.weight(1f))

        // Pop without glass stacks a second box behind the button. It is declared first, so the
        // gold button draws over it.
        if (style == AppStyle.POP && !Palette.isGlass()) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // matchParentSize makes this box as large as the button box beside it, minus 5dp
                // at the top.
                Box(Modifier.matchParentSize().padding(top = 5.dp)
                    .background(Palette.mix(Palette.gold, Color.Black, 0.2f), RoundedCornerShape(22.dp)))
                Box(Modifier.fillMaxWidth().background(Palette.gold, RoundedCornerShape(22.dp)).padding(vertical = 15.dp),
                    contentAlignment = Alignment.Center) {
                    Text(if (z) "Start shift" else "התחל משמרת", color = Palette.onAccent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            // Classic uses a 26dp corner; Pop with glass and Bento use 22dp.
            Box(Modifier.fillMaxWidth().background(Palette.gold, RoundedCornerShape(if (style == AppStyle.CLASSIC) 26.dp else 22.dp)).padding(vertical = 15.dp),
                contentAlignment = Alignment.Center) {
                Text(if (z) "Start shift" else "התחל משמרת", color = Palette.onAccent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
