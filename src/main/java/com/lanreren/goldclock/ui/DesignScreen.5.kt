package com.lanreren.goldclock.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Palette swatch: a rounded colour tile with optional mesh glow, rain
// and miniature accent marks.
@Composable
fun PaletteSwatch(palette: AppPalette, selected: Boolean, swatchSize: Int) {
    // Clip and border share one corner radius, e.g. 40 dp gives 10.4 dp corners.
    Box(
        modifier = Modifier
            .size(swatchSize.dp)
            .clip(RoundedCornerShape((swatchSize * 0.26f).dp))
            .background(palette.bg)
            .border(
                1.dp,
                Color.White.copy(alpha = if (palette.isLight()) 0.6f else 0.12f),
                RoundedCornerShape((swatchSize * 0.26f).dp)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Miniature mesh glow for vivid or selected palettes.
        if (palette.group == PaletteGroup.VIVID || selected) {
            Canvas(Modifier.fillMaxSize()) {
                // Paints one radial glow centred at a fraction of the canvas size.
                fun glow(color: Color, alpha: Float, fx: Float, fy: Float, r: Float) {
                    // The gradient fades to transparent at the same radius as the circle, so the
                    // disc has no visible edge.
                    drawCircle(
                        Brush.radialGradient(
                            listOf(color.copy(alpha = alpha), Color.Transparent),
                            Offset(size.width * fx, size.height * fy), r
                        ),
                        radius = r, center = Offset(size.width * fx, size.height * fy)
                    )
                }
                // mesh must hold at least three colours or indexing throws. The radius scales with
                // width, so a 40 dp swatch gets glows of about 36 dp.
                glow(palette.mesh[0], 0.85f, 0.85f, 0.1f, size.width * 0.9f)
                glow(palette.mesh[1], 0.8f, 0.1f, 0.35f, size.width * 0.8f)
                // A centre fraction of 1.05 puts this glow just below the bottom edge, so only its
                // upper arc shows inside the clipped tile.
                glow(palette.mesh[2], 0.75f, 0.5f, 1.05f, size.width * 0.9f)
            }
        }
        // Box children paint in order, so the rain sits over the glow and under the card and
        // button.
        if (palette.rains) MatrixRain(0.95f, Modifier.fillMaxSize())

        // A miniature "card + button".
        Column(
            Modifier.align(Alignment.Center),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy((swatchSize * 0.09f).dp)
        ) {
            Box(
                Modifier
                    .size((swatchSize * 0.56f).dp, (swatchSize * 0.20f).dp)
                    .background(
                        if (selected) Color.White.copy(alpha = if (palette.isLight()) 0.55f else 0.18f)
                            else palette.surface,
                        RoundedCornerShape((swatchSize * 0.10f).dp)
                    )
            )
            Box(
                Modifier
                    .size((swatchSize * 0.42f).dp, (swatchSize * 0.14f).dp)
                    .background(palette.accent, CircleShape)
            )
        }
    }
}
