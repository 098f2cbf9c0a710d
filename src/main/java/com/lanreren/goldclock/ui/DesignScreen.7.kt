package com.lanreren.goldclock.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Small preview tile of a palette: its background, an optional glow of two mesh colours, and two
// rounded bars standing in for surfaces.
@Composable
fun GlassPreviewMini(p: AppPalette, highlighted: Boolean) {
    Box(
        modifier = Modifier
            .size(76.dp, 58.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(p.bg)
            .border(1.dp, Color.White.copy(alpha = if (p.isLight) 0.55f else 0.12f), RoundedCornerShape(14.dp)),
    ) {
        // Box draws children in order, so the glow goes first and the bars paint over it.
        if (highlighted) MiniGlow(p)
        val pre = if (highlighted) {
            Color.White.copy(alpha = if (p.isLight) 0.55f else 0.20f)
        } else p.surface
        // copy replaces the alpha of the base colour outright: 0.75 when highlighted, 0.35
        // otherwise.
        val preBorder = (if (highlighted) Color.White else p.line).copy(alpha = if (highlighted) 0.75f else 0.35f)
        Column(
            Modifier.fillMaxSize().padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Heights are whole dp: 20 + 6 spacing + 12 = 38, inside the 42dp left after 8dp
            // padding on 58.
            Mini(pre, preBorder, 20, 7)
            Mini(pre, preBorder, 12, 7)
        }
    }
}

@Composable
private fun MiniGlow(palette: AppPalette) {
    Canvas(Modifier.fillMaxSize()) {
        // Reads mesh[0] and mesh[2], so mesh needs at least three colours or this throws. The 70dp
        // radius is larger than the 76x58 tile, and the Box clip trims the glow to the rounded
        // tile.
        drawCircle(
            Brush.radialGradient(listOf(palette.mesh[0].copy(alpha = 0.9f), Color.Transparent),
                Offset(size.width * 0.85f, size.height * 0.08f), 70.dp.toPx())
            , radius = 70.dp.toPx(), center = Offset(size.width * 0.85f, size.height * 0.08f))
        drawCircle(
            Brush.radialGradient(listOf(palette.mesh[2].copy(alpha = 0.8f), Color.Transparent),
                Offset(size.width * 0.15f, size.height * 1.0f), 70.dp.toPx())
            , radius = 70.dp.toPx(), center = Offset(size.width * 0.15f, size.height * 1.0f))
    }
}

@Composable
private fun Mini(color: Color, border: Color, h: Int, r: Int) = Box(
    Modifier.fillMaxWidth().height(h.dp).background(color, RoundedCornerShape(r.dp))
        .border(0.6.dp, border, RoundedCornerShape(r.dp)),
)
