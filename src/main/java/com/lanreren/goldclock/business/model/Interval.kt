package com.lanreren.goldclock.business.model

import java.time.Instant

/** A time range, half-open: [start] belongs to it, [end] does not. */
data class Interval(val start: Instant, val end: Instant) {
    fun contains(date: Instant): Boolean = !date.isBefore(start) && date.isBefore(end)
}
