package com.lanreren.goldclock.ui

/** A group of palettes shown together in the picker. */
enum class PaletteGroup {
    DARK, LIGHT, VIVID, HAPPY;

    /**
     * Anything other than English gets the Hebrew title.
     */
    fun title(isEnglish: Boolean): String = when (this) {
        DARK -> if (isEnglish) "DARK" else "כהים"
        LIGHT -> if (isEnglish) "LIGHT" else "בהירים"
        VIVID -> if (isEnglish) "MADE FOR GLASS" else "עשויים לזכוכית"
        HAPPY -> if (isEnglish) "HAPPY" else "שמחים"
    }
}
