/*
 * Three-valued day setting: USUAL, OPEN or CLOSED, carrying no data.
 */
package com.lanreren.goldclock.ui.business

internal enum class DayMode { USUAL, OPEN, CLOSED }
