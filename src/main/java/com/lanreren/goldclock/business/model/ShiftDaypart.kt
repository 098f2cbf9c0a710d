package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/** Coarse time-of-day slot, picked from a minute of the day.
 * Windows are half-open and cover the whole day. */
@Serializable
enum class ShiftDaypart(val raw: Int) {
    /**
     * raw is the stored number for each slot, so reordering or renumbering entries changes what
     * saved values mean.
     */
    MORNING(0),
    NOON(1),
    EVENING(2),
    NIGHT(3);

    fun title(isEnglish: Boolean): String = when (this) {
        MORNING -> if (isEnglish) "Morning" else "בוקר"
        NOON -> if (isEnglish) "Midday" else "צהריים"
        EVENING -> if (isEnglish) "Evening" else "ערב"
        NIGHT -> if (isEnglish) "Night" else "לילה"
    }

    /**
     * These are symbol names looked up by the UI; renaming one changes which icon shows.
     */
    val systemImage: String
        get() = when (this) {
            MORNING -> "sun.max.fill"
            NOON -> "sun.min.fill"
            EVENING -> "sunset.fill"
            NIGHT -> "moon.stars.fill"
        }

    /**
     * Values outside 0 to 1439, negative ones included, fall into the else branch and give NIGHT.
     */
    companion object {
        /** The slot that [minuteOfDay] (0...1439) falls in. */
        fun of(minuteOfDay: Int): ShiftDaypart = when (minuteOfDay) {
            in 4 * 60..<11 * 60 -> MORNING // 04:00–11:00
            in 11 * 60..<14 * 60 -> NOON // 11:00–14:00
            in 14 * 60..<21 * 60 -> EVENING // 14:00–21:00
            else -> NIGHT // 21:00–04:00
        }
    }
}
