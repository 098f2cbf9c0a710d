/*
 * Serializable override for one day: whether it is open, plus an optional list of DayShift
 * entries.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

@Serializable
data class DayOverride(val isOpen: Boolean, val shifts: List<DayShift>? = null)
