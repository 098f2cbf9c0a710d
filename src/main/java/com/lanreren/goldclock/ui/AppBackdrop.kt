package com.lanreren.goldclock.ui

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** The full-app background: one of the light gradients, the deep "night" gradient, or a photo. A
 *  [photo] backdrop shows a bundled drawable behind everything. */
class AppBackdrop internal constructor(
    val id: String,
    val he: String,
    val en: String,
    val base: List<Color> = emptyList(),
    val light: Color = Color.Transparent,
    val deep: Color = Color.Transparent,
    @DrawableRes val photo: Int? = null,
) {
    /** Localised display name. */
    fun name(isEnglish: Boolean): String = if (isEnglish) en else he

    /** True for the photo backgrounds. */
    val isPhoto: Boolean get() = photo != null

    /** True for the light gradients (not the deep "night" one) and not a photo. */
    val isLight: Boolean get() = photo == null && id != "night"
}
