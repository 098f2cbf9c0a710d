package com.lanreren.goldclock.data

import kotlinx.serialization.Serializable

/**
 * A finish held back by the early-release question of a monthly profile, kept in the stored
 * session so the question survives a restart.
 */
@Serializable
data class PendingFinish(
    val startMs: Long,
    val elapsed: Double,
    val baseEarnings: Double,
    val finishedAtMs: Long,
    val wasRunning: Boolean,
    val fullDayAmount: Double,
    val shortfallFormatted: String,
)
