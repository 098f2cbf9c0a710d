package com.lanreren.goldclock.business.model

/** 班次内一段状态。 */
data class PlanSegment(
    val index: Int,
    val start: Int,
    val end: Int,
)
