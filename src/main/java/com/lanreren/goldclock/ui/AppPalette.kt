package com.lanreren.goldclock.ui

import androidx.compose.ui.graphics.Color

/**
 * The Hebrew and English names are both held so the display language can switch without reloading.
 */
data class AppPalette(
    val key: String,
    val he: String,
    val en: String,
    val group: PaletteGroup,
    val isLight: Boolean,
    val bg: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val line: Color,
    val text: Color,
    val textDim: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val red: Color,
    val mesh: List<Color>,
    val clearGlass: Boolean = false,
    val glows: Boolean = true,
) {
    /** English name when [isEnglish], Hebrew otherwise. */
    fun name(isEnglish: Boolean): String = if (isEnglish) en else he

    /** Only the "matrix" palette is premium. */
    val isPremium: Boolean get() = key == "matrix"

    /** Only the "matrix" palette shows the rain effect. */
    val rains: Boolean get() = key == "matrix"
}
