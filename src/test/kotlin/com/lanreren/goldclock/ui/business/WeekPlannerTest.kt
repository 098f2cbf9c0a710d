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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The PLANNER tab against the stand-in: weeks, shifts, publishing, copying. */
@RunWith(RobolectricTestRunner::class)
class WeekPlannerTest : ManagerFixture() {

    private fun planner() = compose.setContent { WeekPlannerView(vm, state, {}, {}) }

    @Test fun changeWeek() {
        planner()
        compose.onNodeWithContentDescription("Next week").performClick()
        assertEquals(vm.cal.weekStart(1, vm.cal.weekStart(Instant.now())), vm.s.weekStart)
        compose.onNodeWithText(vm.cal.weekLabel(vm.s.weekStart)).performClick()
        assertEquals(vm.cal.weekStart(Instant.now()), vm.s.weekStart)
    }

    @Test fun createShiftFromTheEditor() {
        planner()
        compose.onAllNodesWithText("Add shift").onFirst().performClick()
        compose.onAllNodesWithContentDescription("+").onLast().performScrollTo().performClick()
        compose.onAllNodesWithText("Add shift").onLast().performScrollTo().performClick()
        waitFor { vm.s.shifts.size == 1 }
        assertEquals(listOf("Cook"), vm.s.shifts.single().requiredRoles)
    }

    @Test fun nothingToPublish() {
        planner()
        compose.onNodeWithText("Publish schedule").assertIsNotEnabled()
    }
}
