/*
 * Holds holiday closure settings as three on/off flags plus per-day overrides keyed by string.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so keys missing from serialized input take these values.
 */
@Serializable
data class HolidayRules(
    val yomTovClosed: Boolean = true,
    val cholHamoedClosed: Boolean = false,
    val erevChagClosed: Boolean = false,
    val days: Map<String, DayOverride> = emptyMap(),
)
