/*
 * Models a day as one shift ID or a pair; shiftIDs returns them in declaration order.
 */
package com.lanreren.goldclock.ui.business

internal sealed class DayChoice {
    data class Single(val id: String) : DayChoice()
    data class Double(val a: String, val b: String) : DayChoice()

    val shiftIDs: List<String>
        get() = when (this) {
            is Single -> listOf(id)
            is Double -> listOf(a, b)
        }
}
