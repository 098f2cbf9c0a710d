package com.lanreren.goldclock.ui.business

import java.util.Locale
import kotlin.math.max

/** Formats a duration given in seconds as hours and minutes (h:mm). */
object WorkClock {
    fun text(seconds: Double): String {
        // Truncates to whole minutes and clamps negatives to zero, so 3725.9 seconds gives 62
        // minutes, shown as "1:02".
        val minutes = max(0, seconds.toInt() / 60)
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60)
    }

}
