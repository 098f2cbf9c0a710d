package com.lanreren.goldclock.ui

/**
 * Clock visual style. Classic is the original look, Bento shows each number in
 * its own tile and Pop is the premium style.
 */
enum class AppStyle(val key: String) {
    CLASSIC("classic"),
    BENTO("bento"),
    POP("pop");

    /**
     * Only POP counts as premium; adding a style means deciding here whether it is premium too.
     */
    fun isPremium(): Boolean = this == POP

    /**
     * Any value other than true gives the Hebrew text, so false never falls back to English.
     */
    fun name(isEnglish: Boolean): String = when (this) {
        CLASSIC -> if (isEnglish) "Classic" else "קלאסי"
        BENTO -> if (isEnglish) "Tiles" else "אריחים"
        POP -> if (isEnglish) "Pop" else "פופ"
    }

    fun detail(isEnglish: Boolean): String = when (this) {
        CLASSIC ->
            if (isEnglish) "The original layout: one card after another."
            else "הפריסה המקורית: כרטיס אחרי כרטיס."

        BENTO ->
            if (isEnglish) "More at a glance: each number in its own tile."
            else "יותר מידע במבט אחד: כל נתון באריח משלו."

        POP ->
            if (isEnglish) "Round, bright and cheerful: soft cards and buttons that press in."
            else "עגול, צבעוני ושמח: כרטיסים רכים וכפתורים שנלחצים פנימה."
    }

    /** Base card corner radius for each style. */
    val cardRadius: Int
        get() = when (this) {
            // Radii grow from CLASSIC to POP: 18, 22 and 26, a step of 4 each.
            CLASSIC -> 18
            BENTO -> 22
            POP -> 26
        }

    companion object {
        /** Looks a style up by its key; unknown keys fall back to [BENTO]. */
        fun of(key: String): AppStyle = values().firstOrNull { it.key == key } ?: BENTO
    }
}
