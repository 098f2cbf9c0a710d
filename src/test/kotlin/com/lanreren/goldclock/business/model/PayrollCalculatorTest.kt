/*
 * Runs PayrollCalculator.fromClock over one calendar week for two users and checks the days kept,
 * the split of hours into regular time and two overtime tiers, and the pay. session builds a DONE
 * WorkSession whose length in seconds comes from its two local times in the zone.
 */
package com.lanreren.goldclock.business.model

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PayrollCalculatorTest {
    private val zone = ZoneId.of("Asia/Jerusalem")
    private val cal = BusinessCalendar.of(zone, 1)
    private fun at(s: String) = LocalDateTime.parse(s).atZone(zone).toInstant()
    private fun session(user: String, from: String, to: String, status: WorkStatus = WorkStatus.DONE, approval: String? = null) =
        WorkSession("work_$user$from", "b1", user, user, at(from), at(to),
            ((at(to).epochSecond - at(from).epochSecond)).toInt(), status, edited = false, approval = approval)

    @Test
    fun weekWithOvertimeAndHolidayNight() {
        // The night shift starts on Passover eve and runs into the holiday itself.
        assertEquals("Passover", JewishHolidays.info(at("2026-04-02T12:00"), zone)?.en)
        // The week holding that instant; sessions outside it don't count.
        val week = cal.weekInterval(at("2026-04-01T12:00"))
        val settings = PayrollSettings(overtime = OvertimeRules(isOn = true))
        settings.setWage(40.0, "dana", "2026-01-01")
        val sessions = listOf(
            session("dana", "2026-03-29T08:00", "2026-03-29T19:00"),      // 11 h: 8 + 2 + 1
            session("dana", "2026-04-01T22:00", "2026-04-02T04:00"),      // 6 h, all on the eve
            session("dana", "2026-04-03T08:00", "2026-04-03T12:00", approval = "rejected"),
            session("dana", "2026-04-05T08:00", "2026-04-05T12:00"),      // next week
        )
        val (dana, avi) = PayrollCalculator.fromClock(sessions, listOf("dana", "avi"), settings, cal, week, at("2026-04-10T00:00"))

        // Only two days remain: the rejected session and the next week's session are left out.
        assertEquals(listOf("2026-03-29", "2026-04-01"), dana.days.map { it.dayKey })
        // 11 h + 6 h = 17 h; regular is 8 + 6 = 14, with 2 h in tier 1 and 1 h in tier 2.
        assertEquals(17.0, dana.hours, 1e-9)
        assertEquals(14.0, dana.regular, 1e-9)
        assertEquals(2.0, dana.tier1, 1e-9)
        assertEquals(1.0, dana.tier2, 1e-9)
        // 40 × (8 + 2.5 + 1.5) = 480 for the long day, plus 40 × 6 = 240 for the night, 720 in
        // all.
        assertEquals(40.0 * (8 + 2 * 1.25 + 1 * 1.5) + 40.0 * 6, dana.pay!!, 1e-9)
        assertTrue(avi.days.isEmpty())
        // A user with no sessions gets no days and a null pay, not zero.
        assertNull(avi.pay)
    }
}
