/*
 * Checks that hours an employee clocks on the device end up as a pay line on the owner's side. The
 * owner sets a wage, and the employee clocks two spans last month through the clock hooks. The
 * owner then decides each session and runs the calculator. Each step waits for the background
 * upload or download before the signed-in user changes, because the next user reads through the
 * server.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.PayrollCalculator
import com.lanreren.goldclock.pay.ShiftRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class PayrollTest : StandInFixture() {

    /** Signs in as [email], boots the business side as the app does, and clocks each span through the clock hooks. */
    private suspend fun clock(email: String, business: Business, vararg spans: Pair<Instant, Instant>) {
        signIn(email)
        // Bootstrap runs after start, as in the app, so memberships is filled before the assertion
        // below checks that it holds only this business.
        BusinessSyncCoordinator.start()
        BusinessSyncCoordinator.performBootstrap()
        assertEquals(listOf(business.id), BusinessSyncCoordinator.memberships.value.map { it.id })
        for ((start, end) in spans) {
            val id = UUID.randomUUID()
            // Start and end share one UUID, so the end closes the session the start opened; the
            // record's seconds come from the span, 14400.0 for 09:00 to 13:00.
            BusinessClockHooks.shiftDidStart(null, business.id, id, start)
            BusinessClockHooks.shiftDidEnd(id, ShiftRecord(id.toString(), start, end, Duration.between(start, end).seconds.toDouble(), 0.0, "ILS"))
            // Waits until nothing is left to send, so the owner later finds every session on the
            // server.
            idleUntil { AttendanceService.unsentCount == 0 }
        }
    }

    @Test
    fun monthPayrollFromUploadedSessions() = runBlocking {
        val (business, ids) = team("noa@example.com")
        PayrollStore.setWage(40.0, ids.single(), business.id, "0000-01-01")
        idleUntil { hasRow("select 1 from payroll_settings where business_id = '${business.id}'") }
        val cal = business.calendar
        // Steps one day back from the start of this month into the previous month, then takes that
        // whole month's interval.
        val lastMonth = cal.monthInterval(cal.addingDays(-1, cal.monthInterval(Instant.now()).start))
        val day = cal.addingDays(9, lastMonth.start)
        // Times are minutes from midnight on the tenth day: 09:00 to 13:00 is 4 hours and 15:00 to
        // 18:00 is 3, 7 hours in all.
        clock("noa@example.com", business, cal.date(day, 9 * 60)!! to cal.date(day, 13 * 60)!!, cal.date(day, 15 * 60)!! to cal.date(day, 18 * 60)!!)

        signIn("owner@example.com")
        // Passes true to decideUnplanned for every session of the month, then reloads so the
        // calculator sees the decided sessions.
        for (w in AttendanceService.loadMonth(business, lastMonth.start)) AttendanceService.decideUnplanned(w, true, business)
        val sessions = AttendanceService.loadMonth(business, lastMonth.start)
        // The owner's phone reads the wages back from the server (the user switches above wiped them here).
        idleUntil { PayrollStore.settings(business.id).wages.isNotEmpty() }
        val line = PayrollCalculator.fromClock(sessions, ids, PayrollStore.settings(business.id), cal, lastMonth).single()
        assertEquals(7.0, line.hours, 0.01)
        // 7 hours at the hourly wage of 40 set above gives 280.
        assertEquals(280.0, line.pay!!, 0.01)
    }
}
