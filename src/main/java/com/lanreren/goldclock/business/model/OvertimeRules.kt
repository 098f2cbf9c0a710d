package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/**
 * The advanced OT rule set: daily hours meter plus tiered rates. All rates are
 * multipliers; `isOn=false` means one plain rate.
 */
@Serializable
data class OvertimeRules(
    val isOn: Boolean = false,
    val dailyHours: Double = 8.0,
    val firstTierHours: Double = 2.0,
    val firstRate: Double = 1.25,
    val secondRate: Double = 1.5,
) {
    /** Split [hours] (totalled for one day) into the three tiers. */
    fun split(hours: Double): Split {
        // Negative input counts as zero hours, so every tier and paidHours are never negative.
        val h = maxOf(0.0, hours)
        if (!isOn) return Split(h, 0.0, 0.0)
        // Example with defaults: 11 hours splits 8 regular, 2 tier1, 1 tier2.
        val t0 = minOf(h, maxOf(0.0, dailyHours))
        val td = maxOf(0.0, h - t0)
        // Negative settings clamp to zero, so a negative firstTierHours sends all overtime to
        // tier2.
        val t1 = minOf(td, maxOf(0.0, firstTierHours))
        return Split(t0, t1, maxOf(0.0, td - t1))
    }

    /** Paid hours = Σ tier hours × tier rate. */
    fun paidHours(hours: Double): Double {
        val s = split(hours)
        return s.regular + s.tier1 * firstRate + s.tier2 * secondRate
    }

    data class Split(val regular: Double, val tier1: Double, val tier2: Double)
}
