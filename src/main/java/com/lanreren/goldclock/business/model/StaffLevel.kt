/*
 * Defines four staff levels, each with a stored integer raw code, and maps each level to a title,
 * a subtitle, an icon name and a palette color. Callers pass isEnglish to choose between English
 * and Hebrew text, and of() turns a stored raw code back into a level.
 */
package com.lanreren.goldclock.business.model

/** עונה על: "איזה תפקיד יש לך?" (קצר). */
enum class StaffLevel(val raw: Int) {
    TRAINEE(0),
    STAFF(1),
    SENIOR(2),
    LEAD(3);

    /**
     * Any false isEnglish gives the Hebrew text, since there is no other language branch.
     */
    fun title(isEnglish: Boolean): String = when (this) {
        TRAINEE -> if (isEnglish) "Trainee" else "מתלמד/ת"
        STAFF -> if (isEnglish) "Staff" else "עובד/ת"
        SENIOR -> if (isEnglish) "Senior" else "ותיק/ה"
        LEAD -> if (isEnglish) "Lead" else "מוביל/ה"
    }

    fun subtitle(isEnglish: Boolean): String = when (this) {
        TRAINEE -> if (isEnglish) "Still learning the job" else "עדיין לומד/ת את העבודה"
        STAFF -> if (isEnglish) "Works independently" else "עובד/ת באופן עצמאי"
        SENIOR -> if (isEnglish) "Experienced, can guide others" else "מנוסה, יכול/ה להדריך אחרים"
        LEAD -> if (isEnglish) "Runs a shift, your right hand" else "מוביל/ה משמרת, יד ימין שלך"
    }

    val systemImage: String get() = when (this) {
        TRAINEE -> "leaf.fill"
        STAFF -> "person.fill"
        SENIOR -> "star.fill"
        LEAD -> "rosette"
    }

    /** Palette color of the level as an RGB hex string. */
    val hex: String get() = when (this) {
        TRAINEE -> "7FB3E0"
        STAFF -> "6FBF8E"
        SENIOR -> "E8A65C"
        LEAD -> "E6C36A"
    }

    companion object {
        /**
         * Returns null for a raw code that no entry uses, so of(4) or of(-1) gives null while
         * of(2) gives SENIOR.
         */
        fun of(raw: Int): StaffLevel? = entries.firstOrNull { it.raw == raw }
    }
}
