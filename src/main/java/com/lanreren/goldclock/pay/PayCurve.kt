package com.lanreren.goldclock.pay

import kotlin.math.max
import kotlin.math.min

/**
 * A piecewise-linear cumulative earnings curve.
 *
 * Tier `i` has a slope of `rates[i]` and ends at `breaks[i]` (never before the
 * previous tier's end). Tiers without a matching break extend without bound.
 *
 * [earnings] walks the tiers, accumulating `slope * (min(t, tierEnd) - tierStart)`,
 * then adds [offset]. The result is clamped to be non-negative.
 */
data class PayCurve(
    val breaks: List<Double>,
    val rates: List<Double>,
    val offset: Double,
) {
    /**
     * The cumulative earnings at elapsed time [atElapsed].
     *
     * Negative elapsed time is clamped to zero and the result is never negative.
     *
     * @param atElapsed work elapsed (negatives are treated as 0).
     */
    fun earnings(atElapsed: Double): Double {
        val t = max(0.0, atElapsed)
        var total = 0.0
        var tierStart = 0.0
        for (i in rates.indices) {
            val slope = rates[i]
            // Clamping each break to the previous tier's end keeps a tier from running backwards,
            // so an unsorted break adds nothing instead of subtracting.
            val tierEnd = if (i < breaks.size) maxOf(tierStart, breaks[i]) else Double.POSITIVE_INFINITY
            // Tiers that begin at or after t contribute nothing; without this check a later tier
            // would add a negative delta.
            if (t > tierStart) {
                val delta = min(t, tierEnd) - tierStart
                total += slope * delta
            }
            tierStart = tierEnd
        }
        // Clamped last, so a negative offset can lower the total but never push it below zero.
        return max(0.0, total + offset)
    }
}
