package com.lanreren.goldclock.ui

/**
 * Navigation callbacks of the main clock screen, grouped into one type.
 */
class ClockNav(
    val history: () -> Unit,
    val settings: () -> Unit,
    val tasks: () -> Unit,
    val profiles: () -> Unit,
    val goals: () -> Unit,
    val business: () -> Unit,
)
