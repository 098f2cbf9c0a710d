package com.lanreren.goldclock.business.model

import java.util.Locale

object DurationFormat {
    /** Hours value formatted with the matching locale label: "8h" (EN) / "8 שע'" (HE). */
    fun hours(h: Double, isEnglish: Boolean): String {
        // Rounds to one decimal first, so 7.96 prints "8h" and 7.94 prints "7.9h".
        val r = Math.round(h * 10) / 10.0
        // Locale.US keeps a dot separator whatever the device locale.
        val num = if (r == r.toLong().toDouble()) r.toLong().toString() else String.format(Locale.US, "%.1f", r)
        return if (isEnglish) "${num}h" else "$num שע'"
    }
}
