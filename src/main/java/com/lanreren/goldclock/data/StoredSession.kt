/*
 * Holds a session's stored state as a serializable record, and gives each instance without a
 * supplied sessionId a fresh random UUID string.
 */
package com.lanreren.goldclock.data

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Every field but startMs has a default, so kotlinx.serialization can decode input that leaves
 * those fields out.
 */
@Serializable
data class StoredSession(
    val startMs: Long,
    val accumulated: Double = 0.0,
    val segmentStartMs: Long? = null,
    val bankEarnings: Double? = null,
    val bankAtSecond: Double? = null,
    val sessionId: String = UUID.randomUUID().toString(),
    val plannedShiftId: String? = null,
    val pending: PendingFinish? = null,
)
