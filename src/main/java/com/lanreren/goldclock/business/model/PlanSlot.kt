/*
 * An indexed slot between two instants, with Saturday-night and holiday-night flags that default
 * to false.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant

data class PlanSlot(
    val index: Int,
    val start: Instant,
    val end: Instant,
    val isSaturdayNight: Boolean = false,
    val isHolidayNight: Boolean = false,
)
