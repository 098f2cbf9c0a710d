/*
 * Serializable record of one day shift: an index with integer start and end values.
 */
package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

@Serializable
data class DayShift(val index: Int, val start: Int, val end: Int)
