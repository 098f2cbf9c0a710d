/*
 * Pins down PersonalPay's hourly pay across overtime tiers, its per-tier breakdown, and the
 * monthly proration of a day's pay.
 */
package com.lanreren.goldclock.pay

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PersonalPayTest {
    private val tiers = OvertimeTiers(enabled = true)

    @Test
    fun hourlyShiftCrossingOvertimeTiers() {
        // 11 h at 36: 8 × 36 + 2 × 36 × 1.25 + 1 × 36 × 1.5
        assertEquals(432.0, PersonalPay.hourly(11 * 3600.0, 36.0, tiers), 1e-9)
        // With tiers off, 9 hours at 36 is a plain 324, with no overtime rate.
        assertEquals(9 * 36.0, PersonalPay.hourly(9 * 3600.0, 36.0, tiers.copy(enabled = false)), 1e-9)
        val b = PersonalPay.breakdown(11 * 3600.0, 36.0, tiers)
        assertTrue(b.hasOvertime)
        // At the default tiers, 11 hours splits into 8 regular, 2 first-tier and 1 second-tier
        // hour: 288 + 90 + 54 = 432.
        assertEquals(listOf(8 * 3600.0, 2 * 3600.0, 3600.0), listOf(b.regSec, b.ot1Sec, b.ot2Sec))
        assertEquals(432.0, b.regEarnings + b.ot1Earnings + b.ot2Earnings, 1e-9)
        // At a wage of zero, the same hours report no overtime.
        assertFalse(PersonalPay.breakdown(11 * 3600.0, 0.0, tiers).hasOvertime)
    }

    @Test
    fun monthlyProratesTheDayAndCaps() {
        // 4.2 of 8.4 hours is half the day, so half of 420; 12 hours is capped at the full 420.
        assertEquals(210.0, PersonalPay.monthly(4.2 * 3600, 420.0, 8.4), 1e-9)
        assertEquals(420.0, PersonalPay.monthly(12 * 3600.0, 420.0, 8.4), 1e-9)
    }
}
