package com.lanreren.goldclock.ui

/** Everything the rendering layer resolves from a settings snapshot — palette,
 *  style, glass level, wallpaper dimming — committed in one write. */
data class ResolvedDesign(
    val palette: AppPalette,
    val style: AppStyle,
    val glassLevel: Double,
    val wallpaperDim: Double,
    val hasWallpaper: Boolean,
)
