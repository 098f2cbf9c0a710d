package com.lanreren.goldclock.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
private fun WhiteBar(fill: Float) {
    Ltr {
        Box(Modifier.fillMaxWidth().height(5.dp).background(Color.White.copy(0.25f), CircleShape)) {
            // fill is the filled fraction of the track's width, so 0.5 covers half.
            Box(Modifier.fillMaxWidth(fill).fillMaxHeight().background(Color.White, CircleShape))
        }
    }
}

/**
 * Backdrop photo with the given id, decoded at half resolution. Falls back to a dark
 * gradient when no backdrop with that id has a photo.
 */
@Composable
private fun Photo(id: String) {
    val ctx = LocalContext.current
    val bg = AppBackdrops.all.firstOrNull { it.id == id }
    val src = bg?.photo
    // Keyed on id only, so the bitmap is decoded once per backdrop id and again only when the id
    // changes.
    val bmp = remember(id) {
        // inSampleSize 2 halves each side, so a 2000x1000 photo decodes at 1000x500. A null result
        // also falls back to the gradient.
        src?.let { BitmapFactory.decodeResource(ctx.resources, it, BitmapFactory.Options().apply { inSampleSize = 2 }) }
    }
    if (bmp != null) {
        Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
        Box(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF243B55), Color(0xFF141E30)))),
        )
    }
}
