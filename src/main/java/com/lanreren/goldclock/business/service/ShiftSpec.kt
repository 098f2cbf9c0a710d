package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.RoleRequirement
import java.time.Instant

/**
 * Value type for one shift: equality and hashing cover every field, including list order in
 * requirements. The constructor does not check that start precedes end or that reinforcementFrom
 * falls between them.
 */
data class ShiftSpec(
    val start: Instant,
    val end: Instant,
    val label: String,
    val requirements: List<RoleRequirement>,
    /**
     * Duration (in minutes) of the unpaid break deducted from the shift's hour count. Does
     * not change [start]/[end].
     */
    val breakMinutes: Int = 0,
    /**
     * The instant from which the finishing (reinforcement) crew takes over. Before that the
     * peak is covered by [requirements]. null = no split: the peak is counted with the base
     * crew only.
     */
    val reinforcementFrom: Instant? = null,
    /**
     * Finishing crew required from [reinforcementFrom] on, added to the base crew. Empty =
     * the whole shift needs only the base crew.
     */
    val reinforcementRequired: List<RoleRequirement> = emptyList()
)
