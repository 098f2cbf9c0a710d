package com.lanreren.goldclock.ui.business

/**
 * The three modes a day can take: USUAL, OPEN or CLOSED.
 */
private enum class DayMode { USUAL, OPEN, CLOSED }
