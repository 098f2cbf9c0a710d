package com.lanreren.goldclock.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import java.io.FileOutputStream

/**
 * The user's chosen wallpaper photo, persisted as a JPEG in the app's files directory and exposed as
 * observable state.
 */
object Wallpaper {
    /**
     * Null until start() runs; until then set, clear, snapshot and restore skip the disk and only
     * touch the in-memory image.
     */
    private var file: File? = null
    var image by mutableStateOf<ImageBitmap?>(null)
        private set
    /**
     * Fallback size used by fitToScreen if start() was never called.
     */
    private var screenW = 1080
    private var screenH = 2400

    val isSet get() = image != null

    fun start(ctx: Context) {
        file = File(ctx.filesDir, "wallpaper.jpg")
        screenW = ctx.resources.displayMetrics.widthPixels
        screenH = ctx.resources.displayMetrics.heightPixels
        // A file that fails to decode leaves image null, so isSet stays false.
        file?.takeIf { it.exists() }?.let { f -> BitmapFactory.decodeFile(f.path)?.let { image = it.asImageBitmap() } }
    }

    /** Scales to the screen, persists and sets the image, and returns the shade the current ink needs over it. */
    fun set(bitmap: Bitmap): Double {
        val fitted = fitToScreen(bitmap)
        // The fitted copy is what gets saved, so a restart reloads the downscaled JPEG rather than
        // the original.
        file?.let { f -> FileOutputStream(f).use { fitted.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
        image = fitted.asImageBitmap()
        val ink = Palette.ink
        return Palette.shadeNeeded(luminanceGrid(fitted), Palette.isLight, Palette.luminance(ink))
    }

    /** Decodes a picked photo, or null when it can't be read. */
    fun loadBitmap(ctx: Context, uri: android.net.Uri): Bitmap? =
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

    /** Removes just the background picture. */
    fun clear() {
        file?.delete()
        image = null
    }

    // ---- backup / restore (the photo bytes) ----

    /** The photo bytes as persisted, for inclusion in a backup. */
    fun snapshot(): ByteArray? = file?.takeIf { it.exists() }?.readBytes()

    /** Restores the photo from backup bytes (or clears it) and updates the on-screen image. */
    fun restore(bytes: ByteArray?) {
        if (bytes == null) { clear(); return }
        file?.writeBytes(bytes)
        // Bytes that fail to decode are still written to disk but leave image null.
        image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }

    // The photo may be any size, so it's downscaled until it just covers the screen. Backgrounds only shrink.
    private fun fitToScreen(b: Bitmap): Bitmap {
        // The larger ratio keeps both sides at or above the screen: a 4000×3000 photo on 1080×2400
        // gives max(0.27, 0.8) = 0.8, so 3200×2400.
        val s = maxOf(screenW.toFloat() / b.width, screenH.toFloat() / b.height)
        if (s >= 1f) return b
        return Bitmap.createScaledBitmap(b, (b.width * s).toInt(), (b.height * s).toInt(), true)
    }

    /** A 12×6 grid of luminance values (0..1), row by row, from the top band of the image. */
    fun luminanceGrid(b: Bitmap): List<Double> {
        // Only the top 22% of the image is graded.
        val top = Bitmap.createBitmap(b, 0, 0, b.width, maxOf(1, (b.height * 0.22).toInt()))
        val small = Bitmap.createScaledBitmap(top, 12, 6, true)
        return buildList {
            for (y in 0 until 6) for (x in 0 until 12) {
                val p = small.getPixel(x, y)
                // Rec. 709 luma weights on 0..255 channels: pure white gives 1.0, pure green about
                // 0.72. Alpha is ignored.
                add(((p shr 16) and 0xFF) * 0.2126 / 255.0 + ((p shr 8) and 0xFF) * 0.7152 / 255.0 + (p and 0xFF) * 0.0722 / 255.0)
            }
        }
    }
}
