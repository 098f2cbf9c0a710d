/*
 * Describes a pay profile and resolves it to one hourly rate, whether paid hourly or monthly.
 */
package com.lanreren.goldclock.pay

data class WorkProfile(
    val id: String,
    val name: String,
    val hourlyWage: Double,
    val salaryType: SalaryType = SalaryType.HOURLY,
    val monthlySalary: Double = 0.0,
    val monthlyHours: Double = PersonalPay.standardMonthlyHours,
    val dailyHours: Double = PersonalPay.standardDailyHours,
    val businessID: String? = null
) {
    val effectiveHourlyWage: Double
        get() = if (salaryType == SalaryType.MONTHLY) {
            // Divides the monthly salary by whatever PersonalPay.monthlyHours returns for this
            // profile's monthlyHours.
            monthlySalary / PersonalPay.monthlyHours(monthlyHours)
        } else {
            hourlyWage
        }
}
