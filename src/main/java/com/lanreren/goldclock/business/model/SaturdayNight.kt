/*
 * Serializable Saturday-night schedule entry, with a default-times factory and a bilingual title.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

@Serializable
data class SaturdayNight(
    val day: Int,
    val isOn: Boolean,
    val open: Int,
    val close: Int,
    val headcount: Map<String, Int>? = null,
) {
    /**
     * Passes true regardless of isOn.
     */
    val hours: OpeningHours get() = OpeningHours(true, open, close)

    companion object {
        // Only day and isOn vary; open is always 1200 and close 0.
        fun standard(day: Int, isOn: Boolean = true) =
            SaturdayNight(
                day = day,
                isOn = isOn,
                open = 1200,
                close = 0,
                headcount = null,
            )

        // Hebrew label unless isEnglish.
        fun title(isEnglish: Boolean): String =
            if (isEnglish) "Saturday night" else "מוצאי שבת"
    }
}
