/*
 * Covers the shift-setup wizard, the split timeline and shift templates for the fixture's
 * business, each composed directly. The wizard test clicks Next until Create shifts appears, then
 * checks both the reported outcome and the saved shift plan. The timeline test drags on a bare
 * ShiftSplitTimeline whose splits live in test state. The template test creates, edits and deletes
 * in sequence on one screen, so each step depends on the one before.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.lanreren.goldclock.business.model.OpeningHours
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSetupService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The standing-shifts wizard and the shift templates against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SetupAndTemplatesTest : ManagerFixture() {

    @Test fun setupWizardSavesThePlanAndFillsDraftWeeks() {
        var outcome: BusinessSetupService.Outcome? = null
        compose.setContent { BusinessSetupWizard(vm, state, SetupMode.FIRST_RUN, true, {}) { o, _ -> outcome = o } }
        // At most twelve Next clicks; the check stops clicking once Create shifts is shown, so
        // spare iterations do nothing.
        repeat(12) {
            if (compose.onAllNodesWithText("Create shifts").fetchSemanticsNodes().isEmpty())
                compose.onNodeWithText("Next").performClick()
        }
        compose.onNodeWithText("Create shifts").performClick()
        waitFor { outcome != null }
        // The outcome counts the shifts created; at least one means draft weeks were filled.
        assertTrue(outcome!!.shifts > 0)
        assertNotNull(runBlocking { BusinessService.fetchBusiness(business.id) }.shiftPlan)
    }

    @Test fun aSplitHandleFollowsTheWholeDrag() {
        // One split at minute 960. The callback writes each new minute back into this state, so
        // the timeline redraws with the handle where the drag left it.
        var splits by mutableStateOf(listOf(960))
        compose.setContent {
            Box(Modifier.testTag("timeline")) {
                ShiftSplitTimeline(OpeningHours(true, 480, 0), splits, listOf("Morning", "Evening"), true) { i, minute ->
                    splits = splits.toMutableList().also { it[i] = minute }
                }
            }
        }
        val timeline = compose.onNodeWithTag("timeline")
        // The press starts at the centre of the timeline; the ten moves of width / 40 below then
        // add a quarter of its width in all.
        timeline.performTouchInput { down(Offset(width / 2f, height / 2f)) }
        // One move at a time, so each lands after the timeline has redrawn, as on a phone.
        repeat(10) { timeline.performTouchInput { moveBy(Offset(width / 40f, 0f)) }; compose.waitForIdle() }
        timeline.performTouchInput { up() }
        // The handle must land within 30 minutes either side of 1200, that is 240 minutes past its
        // start at 960.
        assertTrue(splits.single() in 1170..1230)
    }

    @Test fun templatesCreateEditDelete() {
        compose.setContent { TemplatesScreen(vm, state) {} }
        compose.onNodeWithText("New template").performScrollTo().performClick()
        // The first text field on the new-template form takes the name.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Evening")
        compose.onNodeWithText("09:00").performScrollTo().performClick()
        // Choosing 13 in the time picker and confirming moves the start from 09:00 to 13:00,
        // checked below as 13 * 60 minutes.
        compose.onNodeWithContentDescription("13 hours").performClick()
        compose.onNodeWithText("OK").performClick()
        // The last "+" raises the requirement count; the same tap in the edit step below takes the
        // Cook count to two.
        compose.onAllNodesWithContentDescription("+").onLast().performScrollTo().performClick()
        compose.onNodeWithText("Save template").performScrollTo().performClick()
        waitFor { vm.s.templates.singleOrNull()?.name == "Evening" }
        assertEquals(13 * 60, vm.s.templates.single().startMinuteOfDay)

        compose.onNodeWithContentDescription("Template menu").performClick()
        compose.onNodeWithText("Edit").performClick()
        compose.onAllNodesWithContentDescription("+").onLast().performScrollTo().performClick()
        compose.onNodeWithText("Save template").performScrollTo().performClick()
        waitFor { vm.s.templates.singleOrNull()?.requirements?.single()?.count == 2 }
        compose.onNodeWithText("Cook 2").assertExists()

        compose.onNodeWithContentDescription("Template menu").performClick()
        // The first Delete is in the template menu; a confirmation then adds another, and the last
        // one confirms.
        compose.onAllNodesWithText("Delete").onFirst().performClick()
        compose.onAllNodesWithText("Delete").onLast().performClick()
        waitFor { vm.s.templates.isEmpty() }
    }
}
