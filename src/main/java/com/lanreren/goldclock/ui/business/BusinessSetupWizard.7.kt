package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.OpeningHours
import kotlin.math.max
import kotlin.math.roundToInt

// Horizontal position of a minute on the shift split timeline, mirrored for right-to-left layouts.
internal fun timelineX(hours: OpeningHours, rtl: Boolean, minute: Int, width: Float): Float {
    // max(1, …) avoids dividing by zero when duration is 0; e.g. open 540, duration 480, minute
    // 780 gives fraction 0.5.
    val fraction = (minute - hours.open).toFloat() / max(1, hours.duration)
    return if (rtl) width * (1f - fraction) else width * fraction
}

// Minute of the opening hours under a horizontal position on the timeline.
internal fun minuteAt(rtl: Boolean, hours: OpeningHours, x: Float, width: Float): Int {
    val fraction = if (rtl) (width - x) / width else x / width
    // Clamping keeps drags past either end within open..open + duration.
    return hours.open + (fraction.coerceIn(0f, 1f) * hours.duration).roundToInt()
}

// Index of the segment a minute falls into: the number of boundaries at or before it.
private fun segment(boundaries: List<Int>, minute: Int): Int =
    boundaries.count { it <= minute }
