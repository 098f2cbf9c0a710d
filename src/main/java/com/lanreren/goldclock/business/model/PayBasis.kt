package com.lanreren.goldclock.business.model

/** Pay basis: real clock time vs scheduled shift length. */
enum class PayBasis(val raw: String) { CLOCK("clock"), SCHEDULE("schedule") }
