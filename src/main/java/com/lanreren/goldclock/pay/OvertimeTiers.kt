package com.lanreren.goldclock.pay

/**
 * Daily overtime tiers. Defaults: tier 1 pays [1.25] times the base rate beyond
 * 8 hours; tier 2 pays [1.5] times the base rate beyond 10 hours.
 */
data class OvertimeTiers(
    val enabled: Boolean = false,
    val tier1Hours: Double = 8.0,
    val tier1Rate: Double = 1.25,
    val tier2Hours: Double = 10.0,
    val tier2Rate: Double = 1.5,
)
