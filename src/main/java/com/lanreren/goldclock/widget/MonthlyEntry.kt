package com.lanreren.goldclock.widget

import java.time.LocalDate

/** What the monthly widget renders. */
data class MonthlyEntry(
    val date: LocalDate,
    val monthlyEarnings: Double,
    val symbol: String,
    val themeKey: String,
    val hasData: Boolean
)
