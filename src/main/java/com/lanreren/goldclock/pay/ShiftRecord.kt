/*
 * Holds one recorded shift's times, pay and flags, and derives the hourly rate it earned.
 */
package com.lanreren.goldclock.pay

import java.time.Instant

data class ShiftRecord(
    val id: String,
    val startDate: Instant,
    val endDate: Instant,
    /** Duration in seconds */
    val duration: Double,
    val earnings: Double,
    val currencyCode: String,
    val profileName: String? = null,
    val isEarlyRelease: Boolean = false,
    val earlyReleaseTopUp: Double = 0.0,
    val isVacationDay: Boolean = false,
    val hourlyWage: Double = 0.0,
    val plannedShiftID: String? = null,
    val lastModified: Instant? = null
) {
    /**
     * Uses the stored wage if positive; otherwise earnings over hours, so 7200 seconds earning
     * 50.0 gives 25.0, and zero duration gives 0.0.
     */
    val effectiveHourlyWage: Double
        get() = when {
            hourlyWage > 0 -> hourlyWage
            duration <= 0 -> 0.0
            else -> earnings / (duration / 3600.0)
        }
}
