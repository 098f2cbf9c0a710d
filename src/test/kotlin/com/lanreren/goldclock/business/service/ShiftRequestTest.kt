/*
 * Tests the two request flows that change who works a shift. A swap is created by one worker,
 * accepted by the other and approved by the owner, which exchanges the two assignments. A drop is
 * rejected by the owner with a note, which leaves the assignment in place. Both start from a
 * helper that publishes two shifts and assigns one to each worker while the owner is signed in.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.model.RoleRequirement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ShiftRequestTest : StandInFixture() {

    /** Two published shifts next week, the first assigned to a, the second to b. */
    private suspend fun twoShifts(a: String, b: String, business: com.lanreren.goldclock.business.model.Business): Instant {
        val cal = business.calendar
        // The third day of the week after the current one holds a morning shift from 08:00 to
        // 12:00 and an afternoon one from 14:00 to 18:00.
        val week = cal.weekStart(1, Instant.now())
        val schedule = ScheduleService.ensureSchedule(business, week)
        val day = cal.dayKey(cal.addingDays(2, week))
        val (s1, e1) = cal.interval(day, 8 * 60, 12 * 60)!!
        val (s2, e2) = cal.interval(day, 14 * 60, 18 * 60)!!
        val first = ScheduleService.createShift(business, schedule, s1, e1, requirements = listOf(RoleRequirement("Cook", 1)))
        val second = ScheduleService.createShift(business, schedule, s2, e2, requirements = listOf(RoleRequirement("Cook", 1)))
        ScheduleService.publishWeek(business, schedule)
        // Assignments are made after publishing, by the owner, who is still signed in after
        // team().
        ScheduleService.assign(a, "Cook", first, business)
        ScheduleService.assign(b, "Cook", second, business)
        // The week is returned so each test can reload its shifts after switching users.
        return week
    }

    @Test
    fun swapAcceptedAndApprovedMovesAssignments() = runBlocking {
        val (business, ids) = team("a@example.com", "b@example.com")
        val (a, b) = ids
        val week = twoShifts(a, b, business)

        signIn("a@example.com")
        val ma = BusinessService.loadMyMemberships(a).single()
        val shifts = ScheduleService.loadWeek(ma.business, week).second
        // The first list from loadMembers holds the approved members; the swap target is the one
        // whose user id is b.
        val target = BusinessService.loadMembers(ma.business).first.single { it.userRecordID == b }
        // Offers a's shift to b in exchange for b's shift, found by who each is assigned to.
        RequestService.createSwap(shifts.single { it.isAssigned(a) }, ma.business, ma, target, shifts.single { it.isAssigned(b) })

        signIn("b@example.com")
        val mb = BusinessService.loadMyMemberships(b).single()
        // Only one request exists, so single() picks the swap; passing true accepts it as the
        // target.
        RequestService.targetRespond(RequestService.loadRequests(mb.business, setOf(a, b)).single(), true, mb.business, mb)

        signIn("owner@example.com")
        // Approval happens only after the target has accepted.
        val approved = RequestService.approve(RequestService.loadRequests(business, setOf(a, b)).single(), business)
        assertEquals(RequestStatus.APPROVED, approved.status)
        // Sorting by start puts the morning shift first; it was a's before the swap and must now
        // be b's.
        val after = ScheduleService.loadWeek(business, week).second.sortedBy { it.startTime }
        assertTrue(after[0].isAssigned(b) && !after[0].isAssigned(a))
        assertTrue(after[1].isAssigned(a) && !after[1].isAssigned(b))
    }

    @Test
    fun dropRejectedWithNote() = runBlocking {
        val (business, ids) = team("a@example.com", "b@example.com")
        val week = twoShifts(ids[0], ids[1], business)
        signIn("a@example.com")
        val ma = BusinessService.loadMyMemberships(ids[0]).single()
        val mine = ScheduleService.loadWeek(ma.business, week).second.single { it.isAssigned(ids[0]) }
        RequestService.createDrop(mine, ma.business, ma)

        signIn("owner@example.com")
        val drop = RequestService.loadRequests(business, ids.toSet()).single()
        // The note passed to reject must come back as managerNote on the rejected request.
        val rejected = RequestService.reject(drop, business, "We need you")
        assertEquals(RequestStatus.REJECTED, rejected.status)
        assertEquals("We need you", rejected.managerNote)
        // The shift is fetched from the server to check that a rejected drop left a assigned.
        assertTrue(ScheduleService.fetchShift(mine.id, business).isAssigned(ids[0]))
    }
}
