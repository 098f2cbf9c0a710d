/*
 * Holds a start and end instant, serialized through IsoInstantSerializer, with checks for validity
 * and overlap.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class TimeRange(
    @Serializable(with = IsoInstantSerializer::class) val start: Instant,
    @Serializable(with = IsoInstantSerializer::class) val end: Instant,
) {
    /**
     * A zero-length range, where end equals start, is not valid.
     */
    val isValid: Boolean get() = end.isAfter(start)

    /** Half-open interval overlap. */
    fun overlaps(other: TimeRange): Boolean = start.isBefore(other.end) && other.start.isBefore(end)

    /**
     * Ranges that only touch, such as one ending where the other starts, do not overlap.
     */
    fun overlaps(s: Instant, e: Instant): Boolean = start.isBefore(e) && s.isBefore(end)
}
