/*
 * Follows one session end to end. A worker clocks an unplanned three-hour session into the
 * business, and it uploads. The owner then moves its start and approves it. linkedBusiness and
 * membershipFor are replaced with lambdas returning the worker's membership, so clocking in binds
 * to that business.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.pay.ShiftRecord
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AttendanceTest : StandInFixture() {

    @Test
    fun unplannedSessionUploadedEditedAndApprovedByOwner() = runBlocking {
        val (business, ids) = team("a@example.com")
        signIn("a@example.com")
        val m = BusinessService.loadMyMemberships(ids.single()).single()
        AttendanceService.linkedBusiness = { _, _ -> m.business }
        AttendanceService.membershipFor = { m }
        val id = UUID.randomUUID()
        // Truncated to whole seconds so later equality checks don't depend on sub-second digits.
        val start = Instant.now().minusSeconds(3 * 3600).truncatedTo(ChronoUnit.SECONDS)
        AttendanceService.clockIn(id, start, null, m.business.id)
        AttendanceService.clockOut(id, ShiftRecord(id.toString(), start, Instant.now(), 3 * 3600.0, 0.0, "ILS"))
        // Waits until nothing is left to send and a finished session row exists.
        idleUntil { AttendanceService.unsentCount == 0 && hasRow("select 1 from work_sessions where status = 'done'") }

        signIn("owner@example.com")
        val session = AttendanceService.loadMonth(business, start).single()
        // A session with no planned shift waits for the owner's approval.
        assertTrue(session.awaitsApproval)
        // 1,800 s later, so the edited start is 30 minutes after the clocked one.
        val later = start.plusSeconds(1800)
        AttendanceService.managerEdit(session, later, session.endTime!!, false, business)
        AttendanceService.decideUnplanned(session, true, business)
        val decided = AttendanceService.loadMonth(business, start).single()
        assertEquals(later, decided.startTime)
        // The manager's edit is kept and marked, and the decision is recorded.
        assertTrue(decided.edited && decided.approval == "approved")
    }
}
