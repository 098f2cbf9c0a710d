/*
 * Walks the schedule through its main paths. An owner builds a week of draft shifts and publishes
 * it, and a worker sees it and claims one. Claims are refused once a slot is full, and an unclaim
 * is refused inside its cut-off. The sync coordinator reloads memberships and refreshes each
 * business's cache. The signed-in user at each call decides whose rights the service uses, so
 * every step depends on the sign-in before it.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.StaffLevel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ScheduleTest : StandInFixture() {

    @Test
    fun ownerPublishesWeekAndEmployeeClaimsShift() = runBlocking {
        signIn("owner@example.com")
        // Declared var so it can be replaced below by the copy the worker's membership carries.
        var business = BusinessService.createBusiness("Cafe", "", "", listOf("Cook")).business
        val code = BusinessService.createInvite(business).code
        val worker = signIn("worker@example.com")
        BusinessService.requestJoin(BusinessService.lookupInvite(code), "W", "")
        signIn("owner@example.com")
        // The second list from loadMembers holds the pending join requests; only the worker asked,
        // so there is exactly one to approve as Cook.
        BusinessService.approve(BusinessService.loadMembers(business).second.single(), business, listOf("Cook"), 0.0, false, StaffLevel.STAFF)

        val cal = business.calendar
        // Offset 1 gives the week after the current one, so the shifts lie in the future.
        val week = cal.weekStart(1, Instant.now())
        val schedule = ScheduleService.ensureSchedule(business, week)
        val day = cal.dayKey(cal.addingDays(1, week))
        // Both shifts fall on the second day of that week, 08:00 to 12:00 and 14:00 to 18:00, each
        // needing one Cook.
        val (s1, e1) = cal.interval(day, 8 * 60, 12 * 60)!!
        val (s2, e2) = cal.interval(day, 14 * 60, 18 * 60)!!
        ScheduleService.createShift(business, schedule, s1, e1, requirements = listOf(RoleRequirement("Cook", 1)))
        val second = ScheduleService.createShift(business, schedule, s2, e2, note = "late", requirements = listOf(RoleRequirement("Cook", 1)))
        // New shifts start as drafts; only publishing makes them visible as PUBLISHED.
        assertEquals(ShiftStatus.DRAFT, second.status)
        val (published, drafts) = ScheduleService.publishWeek(business, schedule)
        assertTrue(published.isPublished)
        // Zero drafts remain after publishing, so both shifts were published.
        assertEquals(0, drafts)

        signIn("worker@example.com")
        val membership = BusinessService.loadMyMemberships(worker).single()
        // From here on the business value is the worker's view, loaded through the worker's
        // membership.
        business = membership.business
        val shifts = ScheduleService.loadWeek(business, week).second
        assertEquals(2, shifts.size)
        assertTrue(shifts.all { it.status == ShiftStatus.PUBLISHED })
        val claimed = ScheduleService.claim(shifts.first(), "Cook", business, membership)
        assertTrue(claimed.isAssigned(worker))
    }

    @Test
    fun claimRefusedOnFullSlotAndUnclaimPastCutoff() = runBlocking {
        val (business, workers) = team("a@example.com", "b@example.com")
        // The shift starts two hours from now, well inside the 24-hour cut-off the unclaim below
        // reports.
        val soon = Instant.now().plusSeconds(2 * 3600)
        val schedule = ScheduleService.ensureSchedule(business, soon)
        val shift = ScheduleService.createShift(business, schedule, soon, soon.plusSeconds(4 * 3600), requirements = listOf(RoleRequirement("Cook", 1)))
        // The schedule is fetched again before publishing instead of reusing the value from before
        // the shift was created.
        ScheduleService.publishWeek(business, ScheduleService.ensureSchedule(business, soon))

        signIn("a@example.com")
        val a = BusinessService.loadMyMemberships(workers[0]).single()
        // The shift is fetched again as the worker sees it before claiming, not taken from the
        // owner's copy.
        val claimed = ScheduleService.claim(ScheduleService.fetchShift(shift.id, a.business), "Cook", a.business, a)
        try {
            // Unclaiming so close to the start must throw; fail runs only if the call returns.
            ScheduleService.unclaim(claimed, a.business, a); fail("unclaimed inside the cut-off")
        } catch (e: BusinessError.TooLateToUnclaim) {
            assertEquals(24.0, e.hours, 0.0)
        }
        signIn("b@example.com")
        val b = BusinessService.loadMyMemberships(workers[1]).single()
        try {
            // The worker's copy is passed in, which already holds the first worker in the single
            // Cook slot, so the second claim must be refused with SlotFull.
            ScheduleService.claim(claimed, "Cook", b.business, b); fail("claimed a full slot")
        } catch (e: BusinessError) {
            assertEquals(BusinessError.SlotFull, e)
        }
    }

    @Test
    fun bootstrapLoadsMembershipsAndRefreshesEachBusiness() = runBlocking {
        val (business, ids) = team("a@example.com")
        signIn("owner@example.com")
        // The owner creates this week's schedule so the worker's refresh has a week to cache.
        ScheduleService.ensureSchedule(business, business.calendar.weekStart(Instant.now()))
        signIn("a@example.com")
        BusinessSyncCoordinator.reloadMemberships()
        assertEquals(listOf(business.id), BusinessSyncCoordinator.memberships.value.map { it.id })
        // A light refresh must still fill the business snapshot with members and this week's
        // cached schedule, with no error recorded.
        BusinessSyncCoordinator.refreshAll(light = true)
        assertEquals(null, BusinessSyncCoordinator.lastError.value)
        assertTrue(BusinessCache.snapshot(business.id)!!.members.any { it.userRecordID == ids.single() })
        assertTrue(ScheduleService.cachedWeek(business, Instant.now()).first != null)
    }
}
