package com.lanreren.goldclock.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max

// A small tappable tile that shows either a photo or a painted gradient backdrop,
// plus an optional premium badge and a caption.
@Composable
private fun BackdropButton(backdrop: AppBackdrop, dark: Boolean, premium: Boolean = false, onClick: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Box(
            modifier = Modifier.size(54.dp, 78.dp).clip(RoundedCornerShape(12.dp))
                .border(1.dp, Palette.fill(0.22f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            if (backdrop.photo != null) {
                // The tile is small, so the photo is downsampled and remembered per id.
                val photo = remember(backdrop.id) {
                    backdrop.photo?.let {
                        // inSampleSize 4 decodes at a quarter of the width and height, so a
                        // sixteenth of the pixels; the result may be null.
                        BitmapFactory.decodeResource(
                            context.resources, it,
                            BitmapFactory.Options().apply { inSampleSize = 4 })
                    }
                }
                if (photo != null) {
                    Image(
                        photo.asImageBitmap(), null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            } else {
                val drawBg: DrawScope.() -> Unit = remember(backdrop) {
                    {
                        // The gradient is painted first so the glows blend over it.
                        drawRect(Brush.verticalGradient(backdrop.base))
                        AppBackdrops.columns.forEach { c ->
                            val (cx, cy, wx, wy, warmth) = c
                            // Positive warmth glows with the light colour at higher alpha; zero or
                            // negative uses the deep colour.
                            val glow = if (warmth > 0f) backdrop.light else backdrop.deep
                            val a = if (warmth > 0f) 0.72f else 0.50f
                            // The radius is 0.9 of the larger scaled span, e.g. a 100×200 tile
                            // with wx 0.2 and wy 0.3 gives max(20, 60) × 0.9 = 54.
                            val r = max(size.width * wx, size.height * wy) * 0.9f
                            val cr = Offset(size.width * cx, size.height * cy)
                            // The oval spans 2.6 × wx of the width and 1.15 × wy of the height,
                            // centred on (cx, cy). For example, width 100 with wx 0.2 gives an
                            // oval 52 wide whose left edge is 26 left of the centre.
                            drawOval(Brush.radialGradient(listOf(glow.copy(a), glow.copy(0f)), center = cr, radius = r),
                                Offset(size.width * cx - size.width * wx * 1.3f, size.height * cy - size.height * wy * 0.575f),
                                Size(size.width * wx * 2.6f, size.height * wy * 1.15f))
                        }
                    }
                }
                Canvas(Modifier.fillMaxSize(), drawBg)
            }
            // The badge is placed after the backdrop so it draws on top.
            if (premium) PremiumBadge(Modifier.align(Alignment.TopEnd).padding(4.dp))
        }
        Text(backdrop.name(dark), color = Palette.soft(0.5f), fontSize = 10.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
