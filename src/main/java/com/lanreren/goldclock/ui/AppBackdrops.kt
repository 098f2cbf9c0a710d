/*
 * Builds wallpaper bitmaps for a fixed set of backdrops: four painted gradients and nine photos
 * stored as bitmap resources. render either decodes a photo's resource or creates an ARGB_8888
 * bitmap and hands its canvas to paintDusk. paintDusk paints three layers in order: a vertical
 * base gradient, one radial blob per columns entry, and a diagonal light wash. The columns layout
 * is shared, so every gradient backdrop gets the same blob placement and differs only in colour.
 */
package com.lanreren.goldclock.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.ui.graphics.toArgb
import com.lanreren.goldclock.R

/**
 * Wallpaper definitions. Gradients are plain linear/radial gradients; photos
 * are bitmap resources.
 */
object AppBackdrops {
    // Gradients — linear base plus radial blobs
    val azure = AppBackdrop("azure", "תכלת", "Azure",
        listOf(hex("D6E2F0"), hex("7E9CC3")), hex("FFFFFF"), hex("4E7BB0"))
    val ember = AppBackdrop("ember", "גחלים", "Ember",
        listOf(hex("FFE2CE"), hex("C2673C")), hex("FFF3E4"), hex("9B3F22"))
    val night = AppBackdrop("night", "לילה", "Night",
        listOf(hex("1B2340"), hex("060911")), hex("6E86C8"), hex("2A1A5E"))
    val mint = AppBackdrop("mint", "מנטה", "Mint",
        listOf(hex("DBF2E9"), hex("6FB3A0")), hex("F4FFFB"), hex("2F7F6B"))

    // Photos — id -> bitmap resource
    val photos: List<AppBackdrop> = listOf(
        AppBackdrop("p.wave", "גל", "Wave", photo = R.drawable.bd_wave),
        AppBackdrop("p.sand", "לב בחול", "Heart in the sand", photo = R.drawable.bd_sand),
        AppBackdrop("p.clouds", "מעל העננים", "Above the clouds", photo = R.drawable.bd_clouds),
        AppBackdrop("p.desertnight", "לילה במדבר", "Desert night", photo = R.drawable.bd_desertnight),
        AppBackdrop("p.bridge", "גשר", "Bridge", photo = R.drawable.bd_bridge),
        AppBackdrop("p.snow", "שלג", "Snow", photo = R.drawable.bd_snow),
        AppBackdrop("p.rain", "גשם", "Rain", photo = R.drawable.bd_rain),
        AppBackdrop("p.cityabove", "העיר מלמעלה", "The city from above", photo = R.drawable.bd_cityabove),
        AppBackdrop("p.tower", "מגדל", "Tower", photo = R.drawable.bd_tower),
    )

    /**
     * The four gradients come first, followed by the photos in their declared order.
     */
    val all: List<AppBackdrop> = listOf(azure, ember, night, mint) + photos

    // (cx, cy, widthPct, heightPct, isLight) — positions and sizes as fractions of the canvas
    val columns: List<List<Float>> = listOf(
        listOf(0.06f, 0.28f, 0.2f, 0.78f, 1f),
        listOf(0.2f, 0.62f, 0.17f, 0.66f, 0f),
        listOf(0.33f, 0.2f, 0.21f, 0.84f, 1f),
        listOf(0.48f, 0.7f, 0.18f, 0.6f, 0f),
        listOf(0.62f, 0.3f, 0.22f, 0.8f, 1f),
        listOf(0.78f, 0.66f, 0.19f, 0.7f, 0f),
        listOf(0.93f, 0.24f, 0.2f, 0.76f, 1f),
    )

    /**
     * Renders the backdrop to a Bitmap. Photos are decoded from their resource;
     * gradients are painted at [w] x [h] as a base gradient, soft radial blobs
     * and a light-leak wash.
     */
    fun render(ctx: Context, b: AppBackdrop, w: Int, h: Int): Bitmap {
        // Photos return here, and w and h are ignored, so the bitmap keeps the resource's decoded
        // size.
        b.photo?.let { return BitmapFactory.decodeResource(ctx.resources, it) }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
            paintDusk(Canvas(bmp), b, w.toFloat(), h.toFloat())
        }
    }

    private fun paintDusk(canvas: Canvas, b: AppBackdrop, w: Float, h: Float) {
        Paint().apply {
            // Fades from base[0] at the top to base[1] at the bottom, so base needs at least two
            // colours or indexing throws.
            shader = LinearGradient(0f, 0f, 0f, h, b.base[0].toArgb(), b.base[1].toArgb(), Shader.TileMode.CLAMP)
        }.also { canvas.drawRect(0f, 0f, w, h, it) }

        for (c in columns) {
            // Each entry must have at least five elements, because List destructuring stops at
            // component5; the fifth is a float flag tested with > 0.
            val (cx, cy, wp, ht, isLight) = c
            val tint = (if (isLight > 0f) b.light else b.deep)
            // Light blobs are drawn stronger than deep ones.
            val a = if (isLight > 0f) 0.72f else 0.5f
            val bw = w * wp
            val ovalWidth = 2.6f * bw
            val bh = ht * h
            val ovalHeight = 1.15f * bh
            // For example, on a 1000x2000 canvas the first column gives bw 200, bh 1560, r 1404
            // and an oval of 520x1794 centred at (60, 560). Because r exceeds both half-extents,
            // the oval's edge cuts the gradient before it fully fades.
            val r = maxOf(bw, bh) * 0.9f
            val x = cx * w
            val y = cy * h
            val p = Paint().apply {
                shader = RadialGradient(x, y, r, tint.copy(alpha = a).toArgb(), tint.copy(alpha = 0f).toArgb(), Shader.TileMode.CLAMP)
            }
            canvas.drawOval(RectF(x - ovalWidth / 2, y - ovalHeight / 2, x + ovalWidth / 2, y + ovalHeight / 2), p)
        }
        // light-leak wash
        Paint().also { p ->
            p.shader = LinearGradient(w * 0.1f, 0f, w * 0.7f, h * 0.6f,
                b.light.copy(alpha = 0.34f).toArgb(), b.light.copy(alpha = 0f).toArgb(), Shader.TileMode.CLAMP)
            // Drawn last so the wash covers the blobs. CLAMP keeps 0.34 alpha before the start
            // point and full transparency past the end point.
            canvas.drawRect(0f, 0f, w, h, p)
        }
    }
}
