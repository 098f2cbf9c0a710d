package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.PayrollSettings

import java.time.Instant
import java.time.ZoneId

/**
 * When a newly added wage takes effect: from today or from the first day of
 * the next month.
 */
enum class WageStart {
    TODAY,
    NEXT_MONTH;

    /** The effective-from key this choice resolves to at [now]. */
    fun dayKey(now: Instant = Instant.now(), zone: ZoneId? = null): String = when (this) {
        // Both keys come from the same now and zone, which pass straight through to
        // PayrollSettings.
        TODAY -> PayrollSettings.dayKey(now, zone)
        NEXT_MONTH -> PayrollSettings.firstOfNextMonth(now, zone)
    }
}
