/*
 * Holds an early release's actual earnings, full-day amount and formatted shortfall.
 */
package com.lanreren.goldclock.clock

data class EarlyReleaseContext(
    val actualEarnings: Double,
    val fullDayAmount: Double,
    val shortfallFormatted: String
)
