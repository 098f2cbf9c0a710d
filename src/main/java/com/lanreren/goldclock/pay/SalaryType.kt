package com.lanreren.goldclock.pay

/** How the user's salary is specified. */
enum class SalaryType { HOURLY, MONTHLY }
