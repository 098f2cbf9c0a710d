package com.lanreren.goldclock.business.model

/** One state segment within a shift. */
data class PlanSegment(
    val index: Int,
    val start: Int,
    val end: Int,
)
