package com.lanreren.goldclock.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * The picker's wallpaper action: decode the chosen image on the IO dispatcher,
 * set it as wallpaper, adopt the returned dim level if it differs, and signal
 * a design change.
 */
internal suspend fun applyWallpaper(
    state: ClockState,
    vm: EarningsViewModel,
    ctx: Context,
    uri: Uri,
) {
    // A null decode ends the action before any wallpaper or design change.
    val bitmap = withContext(Dispatchers.IO) { Wallpaper.loadBitmap(ctx, uri) } ?: return
    // Converts to mutable-free ARGB_8888 before setting.
    val config = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    val dim = Wallpaper.set(config)
    // Dim levels within 0.01 of the stored value count as unchanged, so a float round-trip of the
    // same level does not trigger a settings write.
    if (abs(dim - state.settings.wallpaperDim) > 0.01) vm.setWallpaperDim(dim)
    vm.designDidChange()
}
