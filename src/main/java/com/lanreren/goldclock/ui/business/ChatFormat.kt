package com.lanreren.goldclock.ui.business

import androidx.compose.ui.graphics.Color
import com.lanreren.goldclock.ui.Palette
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Small date/time helpers for the chat screen, kept out of Compose.
 */
object ChatFormat {
    /**
     * Read on every call, so a change of the device zone takes effect at once.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /** "09:41" — just the time, 24-hour. */
    fun time(date: Instant): String =
        DateTimeFormatter.ofPattern("HH:mm", Locale.US).withZone(zone).format(date)

    /** "Today" / "Yesterday" / "Friday, May 8". */
    fun day(date: Instant, en: Boolean, now: Instant = Instant.now()): String {
        // Days are compared as calendar dates in the device zone, not as 24-hour spans.
        val cal = date.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        if (cal == today) return if (en) "Today" else "היום"
        if (cal == today.minusDays(1)) return if (en) "Yesterday" else "אתמול"
        val sameYear = cal.year == today.year
        val pattern = if (en) {
            if (sameYear) "EEEE, MMM d" else "MMM d, yyyy"
        } else {
            if (sameYear) "EEEE, d בMMMM" else "d בMMMM yyyy"
        }
        val locale = if (en) Locale.US else Locale.forLanguageTag("he-IL")
        return DateTimeFormatter.ofPattern(pattern, locale).format(cal)
    }

    /** "09:41" today, "Yesterday", then "8.5". */
    fun short(date: Instant, en: Boolean, now: Instant = Instant.now()): String {
        val cal = date.atZone(zone).toLocalDate()
        val today = now.atZone(zone).toLocalDate()
        if (cal == today) return time(date)
        if (cal == today.minusDays(1)) return if (en) "Yesterday" else "אתמול"
        // No padding and no year, so May 8 in any year shows as "8.5".
        return "${cal.dayOfMonth}.${cal.monthValue}"
    }

    /** Whether two instants fall on the same calendar day. */
    fun sameDay(a: Instant, b: Instant): Boolean =
        a.atZone(zone).toLocalDate() == b.atZone(zone).toLocalDate()

    // A stable colour per UserRecord, picked from the palette by a hash of the ID.
    fun color(userID: String): Color {
        val palette = listOf(Palette.gold, Palette.info, Palette.ok, Palette.warn)
        var hash = 0
        // Masking to 16 bits keeps the hash non-negative, so the index below is never negative.
        // For example, "ab" gives 97*31+98 = 3105, and 3105 % 4 = 1, which picks Palette.info.
        userID.codePoints().forEach { hash = (hash * 31 + it) and 0xFFFF }
        return palette[hash % palette.size]
    }
}
