package com.lanreren.goldclock.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.premium.PremiumFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs

private fun readWallpaperFlag(
    st: MutableState<Boolean>
): Boolean = st.value

private fun writeWallpaperFlag(
    st: MutableState<Boolean>, v: Boolean
) {
    st.value = v
}

private fun onWallpaperPicked(
    scope: CoroutineScope, state: ClockState,
    model: EarningsViewModel, context: Context,
    uri: Uri?
) {
    // A null uri launches no work.
    if (uri == null) return
    scope.launch {
        applyPickedWallpaper(state, model, context, uri)
    }
}

// Premium only: render the chosen backdrop into a bitmap at the screen's size
// off the main thread, set it as the wallpaper, and store the dim value the
// wallpaper returns when it differs from the current setting.
private fun applyWallpaper(
    hasLiveWallpaper: Boolean,
    premiumGate: ((PremiumFeature) -> Unit)?,
    scope: CoroutineScope, context: Context,
    state: ClockState, model: EarningsViewModel,
    design: AppBackdrop
) {
    // Without a live wallpaper, nothing is rendered; if premiumGate is null, the call does nothing
    // at all.
    if (!hasLiveWallpaper) {
        premiumGate?.invoke(PremiumFeature.BACKGROUNDS)
        return
    }
    scope.launch {
        val dm = context.resources.displayMetrics
        // Only the bitmap rendering moves to the IO dispatcher; setting the wallpaper and the
        // model calls run on the scope's own dispatcher.
        val frame = withContext(Dispatchers.IO) {
            makeWallpaperBitmap(context, design, dm)
        }
        val dim = Wallpaper.set(frame)
        // Dims within 0.01 of the stored setting count as unchanged, so small float differences do
        // not overwrite it.
        if (abs(dim - state.settings.wallpaperDim) > 0.01)
            model.setWallpaperDim(dim)
        model.designDidChange()
    }
}

private fun onWallpaperRowAction(
    design: AppBackdrop, hasLiveWallpaper: Boolean,
    premiumGate: ((PremiumFeature) -> Unit)?, scope: CoroutineScope,
    context: Context, state: ClockState,
    model: EarningsViewModel
) {
    applyWallpaper(hasLiveWallpaper, premiumGate, scope, context, state, model, design)
}
