package com.lanreren.goldclock.business.model

/** One row of payroll: a worker with the pay they're owed, priced day by day. Pure/testable. */
data class PayLine(
    val userID: String,
    val days: List<PayDay>,
    val wage: Double?,          // rate in effect at the time the line was built
    val rules: OvertimeRules
) {
    val id: String get() = userID

    val hours: Double get() = days.sumOf { it.hours }
    /** Days with worked hours but no wage for that day, so they aren't priced. */
    val untariffedDays: Int get() = days.count { it.hours > 0 && it.wage == null }

    /** True when hours were clocked under two or more different daily wages in the period — an
     *  hourly wage changed mid-period, so no single rate applies to the whole period. */
    val hasMixedWages: Boolean
        get() = days.filter { it.hours > 0 }.mapNotNull { it.wage }.toSet().size > 1
    val regular: Double get() = days.sumOf { it.regular }
    val tier1: Double get() = days.sumOf { it.tier1 }
    val tier2: Double get() = days.sumOf { it.tier2 }
    /**
     * These are overtime hours, not pay. Each tier is priced separately in [pay].
     */
    val overtime: Double get() = tier1 + tier2
    val workDays: Int get() = days.count { it.hours > 0 }

    /** Gross pay, priced day by day so a wage change matters only on the days it was in effect.
     *  null when no day has a wage. */
    val pay: Double?
        get() {
            // Days without a wage are skipped, so the sum leaves out their hours. [untariffedDays]
            // counts the worked days among them.
            val priced = days.mapNotNull { pay(it) }
            return if (priced.isEmpty()) null else priced.sum()
        }

    /** Priced by the same rule the totals use — see [pay]. */
    fun pay(day: PayDay): Double? = day.wage?.let { w -> w * (day.regular + day.tier1 * rules.firstRate + day.tier2 * rules.secondRate) }
}
