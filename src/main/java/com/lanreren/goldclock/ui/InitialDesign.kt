package com.lanreren.goldclock.ui

/**
 * Groups the design settings (style, palette, level, dim and an optional wallpaper image) as one
 * value.
 */
private class InitialDesign(
    val style: String,
    val palette: String,
    val level: Double,
    val dim: Double,
    val wallpaper: ByteArray?,
)
