package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/** Store opening hours (in minutes). */
@Serializable
data class OpeningHours(
    val isOpen: Boolean,
    val open: Int,
    val close: Int,
) {
    /** Opening duration in minutes; overnight, close may be less than open. */
    val duration: Int
        get() = if (close > open) close - open else (1440 - open) + close

    /**
     * This may exceed 1440 for overnight hours: the standard 480→0 gives 480+960=1440. Equal open
     * and close count as 24 hours.
     */
    val extendedClose: Int get() = open + duration

    companion object {
        /** Default 8:00am–12:00am. */
        val standard = OpeningHours(true, 480, 0)
    }
}
