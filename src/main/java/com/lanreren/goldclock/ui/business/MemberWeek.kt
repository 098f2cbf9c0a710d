package com.lanreren.goldclock.ui.business

/** A member's assigned shift count and hours for a week. */
data class MemberWeek(val shifts: Int = 0, val hours: Double = 0.0)
