/*
 * Groups initial appearance values: style and palette names, level, dim and optional wallpaper
 * bytes.
 */
package com.lanreren.goldclock.ui

internal class InitialDesign(
    val style: String,
    val palette: String,
    val level: Double,
    val dim: Double,
    val wallpaper: ByteArray?,
)
