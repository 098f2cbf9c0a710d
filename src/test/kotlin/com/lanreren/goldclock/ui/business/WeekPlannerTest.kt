/*
 * Drives WeekPlannerView and DayPlanSheet through the fixture's Compose rule, clicking by visible
 * text and content descriptions, then checks vm.s, vm.isPublished or vm.business rather than the
 * screen. Data the view can't make itself is written beforehand: standing plans through
 * BusinessSetupService, templates through ScheduleService, other weeks through vm. Each test sets
 * its data first and renders second. After a click that saves, the tests wait with waitFor for the
 * expected state instead of asserting at once, since the change lands after the click returns.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Instant
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.business.service.ScheduleService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.lanreren.goldclock.report.PdfDocumentStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PLANNER tab against the stand-in: weeks, shifts, publishing, copying. */
@RunWith(RobolectricTestRunner::class)
class WeekPlannerTest : ManagerFixture() {

    /**
     * Both lambda arguments are empty, so anything the planner hands to them does nothing in these
     * tests.
     */
    private fun planner() = compose.setContent { WeekPlannerView(vm, state, {}, {}) }

    @Test fun changeWeek() {
        planner()
        compose.onNodeWithContentDescription("Next week").performClick()
        // The expected week is built from the same cal calls on Instant.now(), so the check holds
        // whatever weekday a week starts on.
        assertEquals(vm.cal.weekStart(1, vm.cal.weekStart(Instant.now())), vm.s.weekStart)
        // Clicking the shown week label is expected to bring the planner back to the week holding
        // today.
        compose.onNodeWithText(vm.cal.weekLabel(vm.s.weekStart)).performClick()
        assertEquals(vm.cal.weekStart(Instant.now()), vm.s.weekStart)
    }

    @Test fun createShiftFromTheEditor() {
        planner()
        // The first Add shift opens the editor. The editor's own submit button carries the same
        // text and comes last, hence onFirst here and onLast two lines down.
        compose.onAllNodesWithText("Add shift").onFirst().performClick()
        // The last + in the editor is expected to add a Cook; the assertion on requiredRoles below
        // checks exactly that.
        compose.onAllNodesWithContentDescription("+").onLast().performScrollTo().performClick()
        compose.onAllNodesWithText("Add shift").onLast().performScrollTo().performClick()
        waitFor { vm.s.shifts.size == 1 }
        assertEquals(listOf("Cook"), vm.s.shifts.single().requiredRoles)
    }

    @Test fun nothingToPublish() {
        planner()
        // With no shift in the week there is nothing to publish, so the button must be disabled.
        compose.onNodeWithText("Publish schedule").assertIsNotEnabled()
    }

    private fun standingPlan(edit: ShiftSetupPlan.() -> Unit = {}) = runBlocking {
        // Saves the standard plan for the fixture's roles, after edit has changed it, then
        // refreshes vm so the planner reads the new plan.
        BusinessSetupService.apply(ShiftSetupPlan.standard(business.roles, vm.cal.saturdayIndex).apply(edit), business, emptyList(), true)
        vm.refresh(true)
    }

    private fun menu(item: String) {
        // Opens the overflow menu by its More description, then picks the item by its text.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test fun publishTheWeek() {
        shift()
        planner()
        compose.onNodeWithText("Publish schedule").performClick()
        // The second click confirms the publish; the wait covers the save finishing after the
        // click.
        compose.onNodeWithText("Publish").performClick()
        waitFor { vm.isPublished }
        // Publishing must mark the single shift too, not only the week.
        assertTrue(vm.s.shifts.single().isPublished)
    }

    @Test fun copyLastWeek() {
        // The shift is made one week back and the planner then returns to the current week, so the
        // copy has a source and an empty target.
        vm.moveWeek(-1)
        shift()
        vm.moveWeek(1)
        planner()
        compose.onNodeWithText("Copy last week").performClick()
        compose.onNodeWithText("Copy").performClick()
        waitFor { vm.s.shifts.size == 1 }
    }

    @Test fun fillFromStandingShiftsAndAutoFill() {
        standingPlan()
        // autoFillIfDue is expected to fill next week from the standing plan; the wait after
        // moveWeek(1) checks it.
        runBlocking { vm.autoFillIfDue() }
        vm.moveWeek(1)
        waitFor { vm.s.shifts.isNotEmpty() }
        // Four weeks ahead is expected to stay empty. Waiting for isLoading to clear keeps an
        // unfinished load from passing the emptiness check.
        vm.moveWeek(3)
        waitFor { !vm.s.isLoading && vm.s.shifts.isEmpty() }
        planner()
        compose.onNodeWithText("Fill from the standing shifts").performClick()
        waitFor { vm.s.shifts.isNotEmpty() }
    }

    @Test fun addFromTemplates() {
        runBlocking {
            // Evening runs 17:00 to 23:00, given in minutes (1020 and 1380), and needs one Cook.
            ScheduleService.saveTemplate(ShiftTemplate.new(business, "Evening", 17 * 60, 23 * 60, 0, listOf(RoleRequirement("Cook", 1))), business)
            // Without this reload the new template would not be in the picker.
            vm.reloadFromCache()
        }
        planner()
        compose.onNodeWithText("From template").performClick()
        compose.onNodeWithText("Evening").performScrollTo().performClick()
        compose.onNodeWithText("Whole week").performScrollTo().performClick()
        // One template over the whole week gives seven shifts, one a day, which both the button
        // label and the wait expect.
        compose.onNodeWithText("Add 7 shifts").performScrollTo().performClick()
        waitFor { vm.s.shifts.size == 7 }
    }

    @Test fun dayPlanClosesADay() {
        standingPlan()
        // The day after weekStart, as the key its holiday rule is stored under.
        val day = vm.cal.dayKey(vm.cal.addingDays(1, vm.s.weekStart))
        compose.setContent { DayPlanSheet(vm, state, day) {} }
        compose.onNodeWithText("Closed").performScrollTo().performClick()
        compose.onNodeWithText("Save the day").performScrollTo().performClick()
        // Closing a day is saved as a holiday rule on the business's shift plan, not as a change
        // to shifts.
        waitFor { vm.business.shiftPlan?.holidayRules?.days?.containsKey(day) == true }
    }

    @Test fun dayPlanOpenShowsPeoplePerShift() {
        // The plan's first headcount entry asks for three Cooks; opening the day must show that 3.
        standingPlan { headcounts[0] = mapOf("Cook" to 3) }
        compose.setContent { DayPlanSheet(vm, state, vm.cal.dayKey(vm.cal.addingDays(1, vm.s.weekStart))) {} }
        compose.onNodeWithText("Open").performScrollTo().performClick()
        compose.onNodeWithText("3").performScrollTo().assertExists()
    }

    @Test fun noteToStaffAndDeadline() {
        planner()
        menu("Note to staff and deadline")
        // The first text field takes the note. The only toggleable node is switched on, and the
        // test then expects constraintsDeadline to be set.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Bring aprons")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitFor { vm.s.schedule?.note == "Bring aprons" }
        assertTrue(vm.s.schedule?.constraintsDeadline != null)
    }

    /**
     * Installs PdfDocumentStandIn as a Robolectric shadow for this test only.
     */
    @Config(shadows = [PdfDocumentStandIn::class])
    @Test fun shareTheWeekAsPdf() {
        shift()
        planner()
        menu("Share as PDF")
        // Robolectric records started activities; a chooser intent as the next one shows the share
        // sheet was opened.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
    }
}
