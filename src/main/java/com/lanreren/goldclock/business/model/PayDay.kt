/*
 * Holds one day's totals, with regular, tier1 and tier2 hours laid out like OvertimeRules.Split,
 * plus entry count and flags.
 */
package com.lanreren.goldclock.business.model

/** A per-day earnings row. */
data class PayDay(
    val dayKey: String, // also the id
    val hours: Double,
    val regular: Double,
    val tier1: Double,
    val tier2: Double,
    val entries: Int,
    val isRunning: Boolean = false,
    val hasForgotten: Boolean = false,
    val wage: Double? = null,
) {
    /**
     * Read from dayKey on each access, so the id always equals the key.
     */
    val id: String get() = dayKey
}
