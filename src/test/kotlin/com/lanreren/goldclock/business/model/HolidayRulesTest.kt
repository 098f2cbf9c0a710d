/*
 * Checks the holiday table by looking up a few fixed days, and how ShiftSetupPlan's HolidayRules
 * change whether a day is open and which usual day applies. day turns a date into noon in the
 * calendar's zone, so the instant falls on that date.
 */
package com.lanreren.goldclock.business.model

import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HolidayRulesTest {
    private val cal = BusinessCalendar.of(ZoneId.of("Asia/Jerusalem"), 1)
    private fun day(s: String) = LocalDate.parse(s).atTime(12, 0).atZone(cal.zone).toInstant()

    @Test
    fun knownDates() {
        assertEquals(HolidayInfo.Kind.YOM_TOV, JewishHolidays.info(LocalDate.of(2025, 10, 2))?.kind)
        assertEquals("Yom Kippur", JewishHolidays.info(LocalDate.of(2025, 10, 2))?.en)
        assertEquals("Yom Kippur eve", JewishHolidays.eve(LocalDate.of(2025, 10, 1))?.en)
        assertEquals(HolidayInfo.Kind.CHOL_HAMOED, JewishHolidays.info(LocalDate.of(2026, 4, 5))?.kind)
        assertNull(JewishHolidays.info(LocalDate.of(2026, 3, 10)))
    }

    @Test
    fun yomTovClosesThePlanAndItsEveRunsFridayHours() {
        val plan = ShiftSetupPlan(listOf("waiter"))
        assertTrue(plan.isHolidayClosed(day("2025-10-02"), cal))
        assertFalse(plan.usualDay(day("2025-10-02"), cal).first.isOpen)
        // The day before Saturday in the plan's week: with saturdayIndex 0, (0 + 6) % 7 = 6.
        val friday = plan.days[(cal.saturdayIndex + 6) % 7]
        // With default rules, a holiday eve uses Friday's hours.
        assertEquals(friday, plan.usualDay(day("2025-10-01"), cal).first)
        // With erevChagClosed set, the eve is closed instead.
        plan.holidays = HolidayRules(erevChagClosed = true)
        assertFalse(plan.usualDay(day("2025-10-01"), cal).first.isOpen)
        // With yomTovClosed off, the holiday itself stays open.
        plan.holidays = HolidayRules(yomTovClosed = false)
        assertFalse(plan.isHolidayClosed(day("2025-10-02"), cal))
    }
}
