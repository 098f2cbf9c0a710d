/*
 * Stores a work profile as flat serializable fields and turns it into a WorkProfile when needed,
 * with the monthly flag choosing the salary type.
 */
package com.lanreren.goldclock.data

import com.lanreren.goldclock.pay.SalaryType
import com.lanreren.goldclock.pay.WorkProfile
import java.util.UUID
import kotlinx.serialization.Serializable

/** A persisted work profile. */
@Serializable
data class StoredProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val hourlyWage: Double = 0.0,
    val monthly: Boolean = false,
    val monthlySalary: Double = 0.0,
    val monthlyHours: Double = 182.0,
    val dailyHours: Double = 8.4,
    /** Optional, see [WorkProfile.businessID]. */
    val businessID: String? = null,
) {
    /**
     * Builds a fresh WorkProfile on each call, mapping monthly true to MONTHLY and false to
     * HOURLY.
     */
    fun toProfile(): WorkProfile = WorkProfile(
        id = id,
        name = name,
        hourlyWage = hourlyWage,
        salaryType = if (monthly) SalaryType.MONTHLY else SalaryType.HOURLY,
        monthlySalary = monthlySalary,
        monthlyHours = monthlyHours,
        dailyHours = dailyHours,
        businessID = businessID,
    )

    /**
     * A getter with no backing field, so it is recomputed through toProfile on every read and left
     * out of serialization.
     */
    val effectiveHourlyWage: Double get() = toProfile().effectiveHourlyWage
}
