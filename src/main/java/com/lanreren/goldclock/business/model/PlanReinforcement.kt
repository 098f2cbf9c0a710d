package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/// A mid-plan demand change: from `from` on, the listed positions use the
/// given headcount.
@Serializable
data class PlanReinforcement(
    val index: Int,
    val from: Int,
    val headcount: Map<String, Int> = emptyMap(),
)
