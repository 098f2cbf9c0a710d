/*
 * Names the stages of a stepped flow; only Staffing carries a value.
 */
package com.lanreren.goldclock.ui.business

internal sealed class Step {
    object Hours : Step()
    data class Staffing(val k: Int) : Step()
    object Shifts : Step()
    object SaturdayNightStep : Step()
    object Summary : Step()
}
