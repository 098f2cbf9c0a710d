package com.lanreren.goldclock.data

import java.util.UUID
import kotlinx.serialization.Serializable

/** A savings goal: reached once the earnings total meets [targetAmount]. */
@Serializable
data class Goal(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val targetAmount: Double,
    val emoji: String = "🎯",
)
