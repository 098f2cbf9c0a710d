package com.lanreren.goldclock.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

fun hex(s: String) = Color(("FF$s").toLong(16))

// ── Shared surface modifiers ────────────────────────────────────────────────

/** A themed card surface. `null` color = theme card color. */
fun Modifier.appCard(
    radius: Int = Palette.cardRadius,
    color: Color? = null,
    padding: Int = 16,
    highlighted: Boolean = false, // gold-stroked card
    gradient: Boolean = false,    // subtle vertical tone shift (classic style only)
    prominent: Boolean = false,   // glass-only: the surface that most needs to stay legible
) = this.cardSurface(radius, color, highlighted, gradient, prominent).padding(padding.dp)

/**
 * Drawing-only surface. Must come before `.padding()` so the fill spans the
 * whole card footprint and the content (padded separately) keeps its inset.
 */
fun Modifier.cardSurface(
    radius: Int = Palette.cardRadius,
    color: Color? = null,
    highlighted: Boolean = false,
    gradient: Boolean = false,
    prominent: Boolean = false,
) = this.drawBehind {
        // Glass cards round 8dp more than the requested radius, so a default radius of r draws as
        // r + 8 in glass styles only.
        val r = CornerRadius((radius + if (Palette.isGlass) 8 else 0).dp.toPx())
        val base = color ?: Palette.card
        if (Palette.isGlass) {
            // The fill fades as the glass level rises.
            val s = Palette.glassLevel.toFloat()
            // `prominent` keeps more of its fill (only 45% of the glass level
            // applies) and draws it in white regardless of the base color.
            val fillTint = if (prominent) Color.White else base
            // Worked numbers at glass level 0.5: a prominent card gets (1 - 0.225) * 0.16 ≈ 0.124
            // alpha, a normal one (1 - 0.5) * 0.55 = 0.275. At level 1 the normal fill reaches 0
            // while the prominent one keeps 0.088.
            val fillAlpha = (if (prominent) 1f - s * 0.45f else 1f - s) * if (prominent) 0.16f else 0.55f
            // Fills at or below 0.015 alpha are skipped rather than drawn as near-invisible
            // layers.
            if (fillAlpha > 0.015f) drawRoundRect(fillTint.copy(alpha = fillAlpha), cornerRadius = r)
            if (highlighted) {
                // The gold wash fades with the glass level using the same 0.45 factor as prominent
                // fills, e.g. 0.28 at level 0 and about 0.154 at level 1.
                drawRoundRect(Palette.gold.copy(alpha = (1f - s * 0.45f) * 0.28f), cornerRadius = r)
            }
            // Border strength runs from 0.5 at glass level 0 up to 1.0 at level 1, so the rim gets
            // brighter as the fill fades out.
            val edge = 0.5f + s * 0.5f
            // The gradient runs from the top near the left edge to the bottom near the right edge,
            // bright white to faint dark, which gives a lit top-left rim.
            val borderBrush = Brush.linearGradient(
                listOf(
                    Color.White.copy(alpha = 0.72f * edge),
                    Color.White.copy(alpha = 0.14f * edge),
                    Color.Black.copy(alpha = 0.12f * edge),
                ),
                start = Offset(size.width * 0.12f, 0f),
                end = Offset(size.width * 0.88f, size.height),
            )
            drawRoundRect(brush = borderBrush, cornerRadius = r, style = Stroke(width = 0.8.dp.toPx()))
        } else if (Palette.style == AppStyle.POP) {
            // Offset solid shadow (pushed down, no blur) under the opaque fill.
            val off = 4.dp.toPx()
            // DrawTransform.translate(left, top): pushing the shadow down.
            with(drawContext.transform) { translate(left = 0f, top = off) }
            // The lip is drawn while the canvas is translated, so it peeks out 4dp below the fill
            // drawn afterwards; drawing the fill first would hide it under the shadow.
            try {
                drawRoundRect(
                    if (highlighted) Palette.gold.copy(alpha = 0.45f) else Palette.popLip,
                    cornerRadius = r,
                )
            } finally {
                // Undoes the shadow offset in `finally` so the transform is restored even if the
                // draw throws; without it every later draw in this scope, including the opaque
                // fill, would stay shifted down by `off`.
                with(drawContext.transform) { translate(left = -0f, top = -off) }
            }
            drawRoundRect(base, cornerRadius = r) // opaque surface on top of its shadow
            if (highlighted) {
                drawRoundRect(Palette.gold.copy(alpha = if (Palette.isLight) 0.12f else 0.18f), cornerRadius = r)
                drawRoundRect(
                    Palette.gold.copy(alpha = 0.55f),
                    cornerRadius = r, style = Stroke(width = 2.dp.toPx()),
                )
            }
        } else {
            // The gradient is applied only in the classic style; with any other style the flag is
            // ignored and the plain base fill is used.
            if (gradient && Palette.style == AppStyle.CLASSIC) {
                // two-stop vertical wash, flipped between dark and light mode
                val top = if (Palette.isLight) Palette.palette.surface else Palette.palette.surfaceAlt
                val bottom = if (Palette.isLight) Palette.palette.surfaceAlt else Palette.palette.surface
                drawRoundRect(brush = Brush.verticalGradient(listOf(top, bottom)), cornerRadius = r)
            } else {
                drawRoundRect(base, cornerRadius = r)
            }
            if (highlighted) {
                drawRoundRect(
                    Palette.gold.copy(alpha = if (Palette.isLight) 0.13f else 0.17f),
                    cornerRadius = r,
                )
            }
            // The outline is drawn last so it sits over the fill and the highlight wash.
            drawRoundRect(
                if (highlighted) Palette.gold.copy(alpha = 0.4f)
                else Palette.bronze.copy(alpha = when (Palette.style) {
                    AppStyle.BENTO -> if (Palette.isLight) 0.30f else 0.20f
                    else -> 0.22f
                }),
                cornerRadius = r,
                style = Stroke(width = if (highlighted) 1.5.dp.toPx() else 1.dp.toPx()),
            )
        }
    }

/** A tappable chip surface. */
fun Modifier.appChip(radius: Int = 12, highlighted: Boolean = false) = this.drawBehind {
    val r = CornerRadius(radius.dp.toPx())
    if (Palette.isGlass) {
        val s = Palette.glassLevel.toFloat()
        val fillAlpha = (1f - s) * 0.35f
        if (fillAlpha > 0.015f) drawRoundRect(Palette.card.copy(alpha = fillAlpha), cornerRadius = r)
        if (highlighted) drawRoundRect(Palette.gold.copy(alpha = 0.28f), cornerRadius = r)
        // Chip rims are half as strong as card rims: 0.25 to 0.5 edge, so white alpha goes from
        // 0.125 to 0.25.
        val edge = (0.5f + s * 0.5f) * 0.5f
        drawRoundRect(Color.White.copy(alpha = 0.5f * edge), cornerRadius = r, style = Stroke(width = 0.8.dp.toPx()))
    } else if (Palette.style == AppStyle.POP) {
        // Same offset solid shadow as cards.
        val off = 2.dp.toPx()
        // Same translate, draw, then restore-in-`finally` pattern as the card shadow, with a 2dp
        // drop.
        with(drawContext.transform) { translate(left = 0f, top = off) }
        try {
            drawRoundRect(Palette.popChipLip, cornerRadius = r)
        } finally {
            with(drawContext.transform) { translate(left = -0f, top = -off) }
        }
        drawRoundRect(Palette.popChip, cornerRadius = r)
    } else {
        // Chips over a wallpaper use the card color; plain chips sit on the
        // fill tint. Keep `padding` out of here (same rule as cards) — a
        // .padding() applied before this drawBehind shrinks the fill to the
        // content size.
        val wp = Palette.hasWallpaper
        // Without a wallpaper the chip uses an 8% fill tint instead of the card color.
        drawRoundRect(if (wp) Palette.card else Palette.fill(0.08f), cornerRadius = r)
        if (highlighted) {
            drawRoundRect(Palette.gold.copy(alpha = if (Palette.isLight) 0.13f else 0.17f), cornerRadius = r)
        }
        drawRoundRect(
            if (highlighted) Palette.gold.copy(alpha = 0.4f)
            else if (wp) Palette.bronze.copy(alpha = if (Palette.isLight) 0.28f else 0.20f)
            else Palette.bronze.copy(alpha = if (Palette.isLight) 0.25f else 0.14f),
            cornerRadius = r, style = Stroke(width = 1.dp.toPx()),
        )
    }
}

// ── Wallpaper + backgrounds ─────────────────────────────────────────────────

@Composable
fun AppBackground(modifier: Modifier = Modifier.fillMaxSize()) {
    val p = Palette.palette
    val wallpaper = Wallpaper.image
    Box(modifier.background(Palette.ink)) {
        // The branches are checked in order: wallpaper, then rain, then pop, then glass. A glass
        // palette that also rains shows the rain, and no branch matches when none of these apply,
        // leaving only the ink fill.
        when {
            // user wallpaper always wins over procedural backgrounds
            Palette.hasWallpaper && wallpaper != null -> {
                Image(
                    bitmap = wallpaper,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // gentle top scrim
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            0f to Palette.ink.copy(alpha = 0.3f),
                            0.15f to Color.Transparent,
                        )
                    )
                )
            }
            p.rains -> {
                MeshField()
                MatrixRain(intensity = 0.3f)
            }
            // Pop is excluded when glass is active so the glass branch below can handle it.
            Palette.style == AppStyle.POP && !Palette.isGlass -> PopField()
            Palette.isGlass -> {
                if (p.clearGlass) CrystalField() else MeshField()
            }
        }
        // shade overlay dims the background
        val shade = Palette.wallpaperShade.toFloat()
        // The shade is drawn after every branch, so it dims wallpapers and procedural fields
        // alike; a shade of zero adds no layer.
        if (shade > 0f) {
            Box(Modifier.fillMaxSize().background(Palette.ink.copy(alpha = shade)))
        }
    }
}

/** Subtle mesh wash: soft radial color blobs over a diagonal tint. */
@Composable
private fun MeshField() {
    // Needs at least three mesh colors, since indexes 0 to 2 are read.
    val mesh = Palette.mesh
    val light = Palette.isLight
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        drawRect(Brush.linearGradient(
            listOf(mesh[0].copy(alpha = if (light) 0.34f else 0.26f),
                   mesh[2].copy(alpha = if (light) 0.28f else 0.22f)),
            start = Offset(w, 0f), end = Offset(0f, h),
        ))
        // Centres are fractions of the canvas size and may sit past an edge (e.g. fy 1.02), so
        // part of a blob falls off-screen. Radii are in dp, so blob size does not scale with the
        // canvas.
        drawBlob(w, h, mesh[0], if (light) 0.95f else 0.75f, 0.92f, 0.04f, 380.dp.toPx())
        drawBlob(w, h, mesh[1], if (light) 0.90f else 0.65f, 0.0f, 0.34f, 360.dp.toPx())
        drawBlob(w, h, mesh[2], if (light) 0.90f else 0.68f, 0.95f, 0.62f, 360.dp.toPx())
        drawBlob(w, h, mesh[0], if (light) 0.80f else 0.60f, 0.3f, 1.02f, 420.dp.toPx())
        // fade the top toward ink
        drawRect(Brush.verticalGradient(
            0f to Palette.ink.copy(alpha = if (light) 0.35f else 0.5f),
            0.22f to Color.Transparent,
        ))
    }
}

private fun DrawScope.drawBlob(
    w: Float, h: Float, color: Color, alpha: Float, fx: Float, fy: Float, radius: Float,
) {
    val cx = w * fx
    val cy = h * fy
    drawCircle(
        Brush.radialGradient(listOf(color.copy(alpha = alpha), Color.Transparent),
            center = Offset(cx, cy), radius = radius),
        radius = radius, center = Offset(cx, cy),
    )
}

/**
 * Glass Clear's backdrop: a vivid mesh in the palette's mesh colors over a
 * white-to-tint wash, plus faint directional sheens.
 */
@Composable
private fun CrystalField() {
    val mesh = Palette.mesh
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        // base wash: top-right whiter, bottom-left tinted with mesh[2]
        drawRect(Brush.linearGradient(
            listOf(Color.White.copy(alpha = 0.55f), mesh[2].copy(alpha = 0.62f)),
            start = Offset(w * 0.92f, 0f), end = Offset(w * 0.08f, h),
        ))
        // vivid blobs
        drawBlob(w, h, mesh[1], 0.95f, 0.86f, 0.03f, 420.dp.toPx()) // top-right
        drawBlob(w, h, mesh[0], 0.55f, 0.02f, 0.32f, 360.dp.toPx()) // left
        drawBlob(w, h, mesh[2], 0.62f, 0.94f, 0.72f, 380.dp.toPx()) // right
        drawBlob(w, h, mesh[1], 0.45f, 0.20f, 1.03f, 440.dp.toPx()) // bottom
        // faint diagonal sheens
        drawRect(Brush.linearGradient(
            0.00f to Color.Transparent, 0.09f to Color.White.copy(alpha = 0.26f),
            0.21f to Color.Transparent, 0.34f to Color.White.copy(alpha = 0.15f),
            0.46f to Color.Transparent, 0.60f to Color.White.copy(alpha = 0.22f),
            0.73f to Color.Transparent, 0.86f to Color.White.copy(alpha = 0.13f),
            1.00f to Color.Transparent,
            start = Offset(w * 1.05f, -h * 0.15f), end = Offset(-w * 0.15f, h * 1.05f),
        ))
        // soft white fade at the top
        drawRect(Brush.verticalGradient(
            0f to Color.White.copy(alpha = 0.34f), 0.18f to Color.Transparent,
        ))
    }
}

/**
 * Pop mode background: soft saturated color pools — no hard shapes, no
 * outlines.
 */
@Composable
private fun PopField() {
    val mesh = Palette.mesh
    // full-strength pools in light mode, weaker in dark mode
    val k = if (Palette.isLight) 1.0f else 0.55f
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        fun pool(color: Color, a: Float, fx: Float, fy: Float, r: Float) {
            // The effective radius is 0.675 × r. For example, w × 0.95 gives a pool of about 0.64
            // w.
            val rr = r / 2 * 1.35f
            val cx = w * fx; val cy = h * fy
            drawCircle(
                Brush.radialGradient(
                    listOf(color.copy(alpha = a), color.copy(alpha = a * 0.6f), Color.Transparent),
                    center = Offset(cx, cy), radius = rr,
                ),
                radius = rr, center = Offset(cx, cy),
            )
        }
        pool(mesh[0], 0.42f * k, 0.92f, 0.06f, w * 0.95f)
        pool(mesh[1], 0.34f * k, 0.04f, 0.52f, w * 0.80f)
        pool(mesh[2], 0.30f * k, 0.85f, 1.00f, w * 0.90f)
    }
}

// ── Matrix rain ─────────────────────────────────────────────────────────────

/**
 * Faint falling glyph columns, driven by a frame clock and drawn with a
 * native monospace paint.
 */
@Composable
fun MatrixRain(
    intensity: Float = 0.3f,
    modifier: Modifier = Modifier.fillMaxSize(),
) {
    // Twenty-eight columns are kept across recompositions, so column width is size.width / 28.
    val columns = remember { List(28) { MatrixColumn(it) } }
    val clock = remember { mutableStateOf(0L) }
    LaunchedEffect(Unit) {
        // Writes the frame time into state on every frame, which invalidates the Canvas and
        // redraws it continuously while this composable is in the tree.
        while (true) withFrameMillis { clock.value = it }
    }
    // A single Paint is reused and its size and color are changed during each draw instead of
    // allocating a new one per glyph.
    val paint = remember {
        Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.MONOSPACE }
    }
    Canvas(modifier) {
        val colW = size.width / columns.size
        val fontSize = colW * 0.9f
        paint.textSize = fontSize
        val native = drawContext.canvas.nativeCanvas
        // Times in seconds; speed and offset are in screen heights, so speed 0.5 crosses half the
        // height per second.
        val t = clock.value / 1000f
        columns.forEach { col ->
            val y = (col.speed * t + col.offset) * size.height %
                (size.height + col.length * fontSize)
            for (i in 0 until col.length) {
                val cy = y - i * fontSize
                // Glyphs above or below the canvas are skipped; i = 0 is the head, and each later
                // glyph sits one font height higher.
                if (cy < 0 || cy > size.height) continue
                // Alpha fades linearly down the trail: with length 10, glyph 5 is drawn at half
                // strength times intensity.
                val fade = 1f - i.toFloat() / col.length
                paint.color = android.graphics.Color.argb(
                    (fade * intensity * 255).toInt(), 0, 255, 64)
                // The glyph changes about three times per second and is shifted by trail position
                // and column index, so neighbouring cells differ.
                val glyph = col.glyphs[((t * 3).toInt() + i + col.index) % col.glyphs.size]
                native.drawText(glyph, col.index * colW + colW * 0.05f, cy, paint)
            }
        }
    }
}
