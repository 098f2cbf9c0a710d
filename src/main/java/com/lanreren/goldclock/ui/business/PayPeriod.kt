package com.lanreren.goldclock.ui.business

/** The length of a pay period. */
enum class PayPeriod { MONTH, WEEK }
