package com.lanreren.goldclock.pay

/** Per-tier aggregation for a shift or the baseline (regular / OT1 / OT2). */
data class ShiftBreakdown(
    val regSec: Double,
    val regEarnings: Double,
    val ot1Sec: Double,
    val ot1Rate: Double,
    val ot1Earnings: Double,
    val ot2Sec: Double,
    val ot2Rate: Double,
    val ot2Earnings: Double,
    val hasOvertime: Boolean,
)
