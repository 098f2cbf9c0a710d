/*
 * Follows an owner planning weeks without any workers. A template is saved and applied to two
 * days, the week gets a note, a deleted draft is restored, the week is copied forward, and the
 * template is deleted. A setup plan then fills a third week, and the stored business fills a
 * fourth with the same number of shifts. Each step reads back through the service to check what
 * was stored.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.model.ShiftTemplate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class WeekPlanningTest : StandInFixture() {

    @Test
    fun ownerPlansWithTemplatesNoteCopyRestoreAndStandingShifts() = runBlocking {
        val (business, _) = team()
        val cal = business.calendar
        val week = cal.weekStart(1, Instant.now())
        val schedule = ScheduleService.ensureSchedule(business, week)
        // The template runs from 08:00 to 14:00, given in minutes, and needs two Cooks.
        val template = ScheduleService.saveTemplate(ShiftTemplate("new", business.id, "Morning", 8 * 60, 14 * 60, 30, listOf(RoleRequirement("Cook", 2)), "", 0), business)
        assertEquals(listOf("Morning"), ScheduleService.loadTemplates(business).map { it.name })
        val days = cal.dayKeys(week).take(2)
        // One template over two days makes one shift per day, in day order.
        val made = ScheduleService.applyTemplates(listOf(template), business, schedule, days)
        assertEquals(days, made.map { it.dayKey })
        assertEquals("Bring knives", ScheduleService.updateScheduleNote(schedule, business, "Bring knives", null).note)

        ScheduleService.deleteDraftShift(made[0], business, schedule)
        // A deleted draft shows up in deletedShifts, which is where restoreShift below brings it
        // back from.
        assertEquals(listOf(made[0].id), ScheduleService.deletedShifts(business).map { it.id })
        ScheduleService.restoreShift(made[0].id, business)
        // After the restore, both applied shifts are in the week again.
        assertEquals(2, ScheduleService.loadWeek(business, week).second.size)
        val (copied, skipped) = ScheduleService.copyWeek(business, schedule, cal.weekStart(2, Instant.now()))
        // Both shifts are copied into the following week and none are skipped.
        assertEquals(2 to 0, copied.size to skipped)
        ScheduleService.deleteTemplate(template, business)
        assertTrue(ScheduleService.loadTemplates(business).isEmpty())

        // The standing shifts: the setup plan applied to one week, then one more week filled from it.
        val third = cal.weekStart(3, Instant.now())
        // The setup plan for one role is applied to the third week only.
        val outcome = BusinessSetupService.apply(ShiftSetupPlan(listOf("Cook")), business, listOf(third), true)
        assertTrue(outcome.shifts > 0)
        assertEquals(outcome.shifts, ScheduleService.loadWeek(business, third).second.size)
        // The business is fetched again so fillWeek works from what apply left stored on it.
        val saved = BusinessService.fetchBusiness(business.id)
        val fourth = cal.weekStart(4, Instant.now())
        // Filling the fourth week must make as many shifts as the plan made for the third.
        assertEquals(outcome.shifts, BusinessSetupService.fillWeek(saved, fourth, true).first)
        assertEquals(outcome.shifts, ScheduleService.loadWeek(saved, fourth).second.size)
    }
}
