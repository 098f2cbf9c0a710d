package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.model.StaffLevel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import java.time.Instant

/** A business with an owner and two approved cooks, for the jobs of issue 4. */
abstract class TeamFixture : StandInFixture() {
    lateinit var business: Business
    lateinit var owner: String
    lateinit var noa: String
    lateinit var tal: String

    fun team() = runBlocking {
        owner = signIn("owner@example.com")
        business = BusinessService.createBusiness("Cafe", "", "", listOf("Cook")).business
        val code = BusinessService.createInvite(business).code
        noa = signIn("noa@example.com").also { BusinessService.requestJoin(BusinessService.lookupInvite(code), "Noa", "") }
        tal = signIn("tal@example.com").also { BusinessService.requestJoin(BusinessService.lookupInvite(code), "Tal", "") }
        signIn("owner@example.com")
        for (join in BusinessService.loadMembers(business).second)
            BusinessService.approve(join, business, listOf("Cook"), 0.0, false, StaffLevel.STAFF)
    }

    /** Signs in as [email] and returns that user's membership of [business]. */
    suspend fun member(email: String): BusinessMembership {
        val id = signIn(email)
        return BusinessService.loadMyMemberships(id).single { it.id == business.id }
    }

    /** A published shift for one cook, [minutes] from now, made by the owner. */
    suspend fun publishedShift(minutes: Long): Shift {
        signIn("owner@example.com")
        val start = Instant.now().plus(Duration.ofMinutes(minutes))
        val schedule = ScheduleService.ensureSchedule(business, start)
        val shift = ScheduleService.createShift(business, schedule, start, start.plus(Duration.ofHours(4)), requirements = listOf(RoleRequirement("Cook", 1)))
        ScheduleService.publishWeek(business, schedule)
        return shift
    }

    /** Lets the app's fire-and-forget work (GC.scope, on the main looper) run until [done]. */
    fun awaitMain(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "the app's background work did not finish" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    suspend fun expect(error: BusinessError, block: suspend () -> Unit) {
        try {
            block(); fail("expected $error")
        } catch (e: BusinessError) {
            assertEquals(error, e)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class ShiftFlowTest : TeamFixture() {

    @Test
    fun claimRefusedWhenFullAndUnclaimRefusedPastCutoff() = runBlocking {
        team()
        val soon = publishedShift(minutes = 180)
        ScheduleService.claim(soon, "Cook", business, member("noa@example.com")).also { taken ->
            expect(BusinessError.TooLateToUnclaim(24.0)) { ScheduleService.unclaim(taken, business, member("noa@example.com")) }
        }
        val fresh = ScheduleService.fetchShift(soon.id, business)
        expect(BusinessError.SlotFull) { ScheduleService.claim(fresh, "Cook", business, member("tal@example.com")) }
    }

    @Test
    fun swapAcceptedByTargetApprovedByOwnerMovesAssignment() = runBlocking {
        team()
        val shift = publishedShift(minutes = 72 * 60)
        val taken = ScheduleService.claim(shift, "Cook", business, member("noa@example.com"))
        val talMember = BusinessService.loadMembers(business).first.single { it.userRecordID == tal }
        val asked = RequestService.createSwap(taken, business, member("noa@example.com"), talMember, null)

        val talMembership = member("tal@example.com")
        val request = RequestService.loadRequests(business, setOf(noa, tal)).single { it.id == asked.id }
        assertTrue(RequestService.targetRespond(request, true, business, talMembership).isReadyForApproval)

        signIn("owner@example.com")
        assertEquals(RequestStatus.APPROVED, RequestService.approve(request, business).status)
        assertEquals(listOf(tal), ScheduleService.fetchShift(shift.id, business).assignedUserIDs)
    }

    @Test
    fun dropRejectedWithNote() = runBlocking {
        team()
        val shift = publishedShift(minutes = 72 * 60)
        val membership = member("noa@example.com")
        val drop = RequestService.createDrop(ScheduleService.claim(shift, "Cook", business, membership), business, membership)
        signIn("owner@example.com")
        val rejected = RequestService.reject(drop, business, "Find a cover first")
        assertEquals(RequestStatus.REJECTED, rejected.status)
        member("noa@example.com")
        val seen = RequestService.loadRequests(business, setOf(noa, tal)).single()
        assertEquals("Find a cover first" to RequestStatus.REJECTED, seen.managerNote to seen.status)
        assertEquals(listOf(noa), ScheduleService.fetchShift(shift.id, business).assignedUserIDs)
    }

    @Test
    fun availabilitySavedAndReadByOwner() = runBlocking {
        team()
        val week = business.calendar.weekStart(1, Instant.now())
        member("noa@example.com")
        val day = business.calendar.dayKeys(week)[2]
        val mine = AvailabilityService.myAvailability(business, week)
            ?: Availability.new(business, business.calendar.weekKey(week), noa, "Noa")
        AvailabilityService.save(mine.copy(unavailableDayKeys = listOf(day), note = "exams"), business)
        signIn("owner@example.com")
        val team = AvailabilityService.teamAvailability(business, week)
        assertEquals(listOf(Triple(noa, listOf(day), "exams")), team.map { Triple(it.userRecordID, it.unavailableDayKeys, it.note) })
    }
}

@RunWith(RobolectricTestRunner::class)
class WeekPlanningTest : TeamFixture() {

    @Test
    fun ownerPlansWithTemplatesNoteCopyRestoreAndStandingShifts() = runBlocking {
        team()
        val cal = business.calendar
        val week = cal.weekStart(1, Instant.now())
        val schedule = ScheduleService.ensureSchedule(business, week)
        val template = ScheduleService.saveTemplate(ShiftTemplate("new", business.id, "Morning", 8 * 60, 14 * 60, 30, listOf(RoleRequirement("Cook", 2)), "", 0), business)
        assertEquals(listOf("Morning"), ScheduleService.loadTemplates(business).map { it.name })
        val days = cal.dayKeys(week).take(2)
        val made = ScheduleService.applyTemplates(listOf(template), business, schedule, days)
        assertEquals(days, made.map { it.dayKey })
        assertEquals("Bring knives", ScheduleService.updateScheduleNote(schedule, business, "Bring knives", null).note)

        ScheduleService.deleteDraftShift(made[0], business, schedule)
        assertEquals(listOf(made[0].id), ScheduleService.deletedShifts(business).map { it.id })
        ScheduleService.restoreShift(made[0].id, business)
        assertEquals(2, ScheduleService.loadWeek(business, week).second.size)
        val (copied, skipped) = ScheduleService.copyWeek(business, schedule, cal.weekStart(2, Instant.now()))
        assertEquals(2 to 0, copied.size to skipped)
        ScheduleService.deleteTemplate(template, business)
        assertTrue(ScheduleService.loadTemplates(business).isEmpty())

        val plan = ShiftSetupPlan(listOf("Cook"))
        val third = cal.weekStart(3, Instant.now())
        val outcome = BusinessSetupService.apply(plan, business, listOf(third), true)
        assertTrue(outcome.shifts > 0)
        assertEquals(outcome.shifts, ScheduleService.loadWeek(business, third).second.size)
        val saved = BusinessService.fetchBusiness(business.id)
        val fourth = cal.weekStart(4, Instant.now())
        assertEquals(outcome.shifts, BusinessSetupService.fillWeek(saved, fourth, true).first)
        assertEquals(outcome.shifts, ScheduleService.loadWeek(saved, fourth).second.size)
    }
}
