package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Mini style preview used in the design screen: a small frame whose inner layout
// changes with the chosen style. A selected preview gets a glow and lighter blocks.
@Composable
fun StylePreviewMini(style: AppStyle, palette: AppPalette, selected: Boolean) {
    // Selected blocks are translucent white instead of the surface colour, more opaque on light
    // palettes (0.6) than on dark ones (0.2).
    val block = if (selected) Color.White.copy(alpha = if (palette.isLight()) 0.6f else 0.2f) else palette.surface
    // Selected previews get a white border at 0.7 alpha; unselected ones use the palette line
    // colour at 0.35.
    val border = (if (selected) Color.White else palette.line).copy(alpha = if (selected) 0.7f else 0.35f)
    Box(
        modifier = Modifier
            .size(76.dp, 58.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(palette.bg)
            .border(1.dp, Color.White.copy(alpha = if (palette.isLight()) 0.55f else 0.12f), RoundedCornerShape(14.dp)),
    ) {
        // The glow comes before the Column so that it is drawn behind the blocks.
        if (selected) MiniGlow(palette)
        // The 7dp padding leaves 62 by 44 dp of content inside the 76 by 58 frame.
        Column(
            modifier = Modifier.fillMaxSize().padding(7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            when (style) {
                AppStyle.CLASSIC -> {
                    Mini_Klgx_Pg(block, border, 20, 5)
                    Mini_Klgx_Pg(block, border, 9, 4)
                    Box(Modifier.fillMaxWidth().height(8.dp).background(palette.accent, CircleShape))
                }
                AppStyle.POP -> {
                    Box(Modifier.fillMaxWidth().height(18.dp).background(palette.accent, RoundedCornerShape(7.dp)))
                    // Both cells have weight 1f, so they split the width equally: (62 - 4) / 2 =
                    // 29dp each.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) { Mini_Klgx_Pg(block, border, 12, 6) }
                        Box(Modifier.weight(1f)) { Mini_Klgx_Pg(block, border, 12, 6) }
                    }
                    Box(Modifier.fillMaxWidth().height(7.dp).background(palette.accent, CircleShape))
                }
                AppStyle.BENTO -> {
                    Mini_Klgx_Pg(block, border, 16, 5)
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) { Mini_Klgx_Pg(block, border, 12, 5) }
                        Box(Modifier.weight(1f)) { Mini_Klgx_Pg(block, border, 12, 5) }
                    }
                    Box(Modifier.fillMaxWidth().height(7.dp).background(palette.accent, CircleShape))
                }
            }
        }
    }
}
