/*
 * Composes the shift assignment sheet or the candidate picker over shifts made by the fixture's
 * shift helper, acts through the UI, then polls vm.shift(id) until the change shows. Shifts stay
 * drafts unless vm.publish() is called. The last test relies on this: a draft offers Delete draft,
 * while a published shift offers Cancel shift.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.lanreren.goldclock.business.model.ShiftStatus
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A shift's staffing sheet against the stand-in: assign, conflicts, reinforcement, cancel, delete. */
@RunWith(RobolectricTestRunner::class)
class ShiftStaffingTest : ManagerFixture() {

    /**
     * Opens the staffing sheet for one shift id; its close callback is not used.
     */
    private fun sheet(id: String) = compose.setContent { ShiftAssignmentSheet(vm, state, id) {} }

    @Test fun assignAndUnassign() {
        val noa = hire("noa@example.com", "Noa")
        val id = shift().id
        sheet(id)
        compose.onNodeWithText("Assign someone").performScrollTo().performClick()
        compose.onNodeWithText("Noa").performScrollTo().performClick()
        waitFor { vm.shift(id)?.isAssigned(noa) == true }
        compose.onNodeWithContentDescription("Remove").performScrollTo().performClick()
        // Remove asks for confirmation, so the last Remove node is the dialog's button.
        compose.onAllNodesWithText("Remove").onLast().performClick()
        waitFor { vm.shift(id)?.isAssigned(noa) == false }
    }

    @Test fun overlappingShiftIsFlagged() {
        val noa = hire("noa@example.com", "Noa")
        // Assigning and publishing the 09:00–17:00 shift makes the worker busy when the
        // 12:00–20:00 shift is offered; the two overlap by five hours.
        runBlocking { vm.assign(noa, "Cook", shift(start = 9, end = 17)); vm.publish() }
        val later = shift(start = 12, end = 20)
        compose.setContent { CandidatePickerSheet(vm, state, later, "Cook") {} }
        waitFor { compose.onAllNodesWithText("⚠ overlaps another shift").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Noa").performScrollTo().performClick()
        // Picking a conflicting candidate asks for confirmation instead of assigning at once.
        compose.onNodeWithText("Assign anyway?").assertExists()
    }

    @Test fun reinforcementNeed() {
        val id = shift().id
        sheet(id)
        compose.onAllNodesWithContentDescription("+").onFirst().performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitFor { vm.shift(id)?.reinforcementNeeds?.isNotEmpty() == true }
    }

    @Test fun deleteDraftAndCancelPublished() {
        val draft = shift(day = 1).id
        // The sheet's shift id is Compose state, so the one composition can be pointed at the
        // second shift; setContent may be called only once per test.
        var id by mutableStateOf(draft)
        compose.setContent { ShiftAssignmentSheet(vm, state, id) {} }
        compose.onNodeWithText("Delete draft").performScrollTo().performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor { vm.shift(draft) == null }

        val published = shift(day = 2)
        // Publishing makes the day-2 shift a published one, so the sheet offers cancelling rather
        // than deleting.
        runBlocking { vm.publish() }
        id = published.id
        compose.onAllNodesWithText("Cancel shift").onFirst().performScrollTo().performClick()
        compose.onAllNodesWithText("Cancel shift").onLast().performClick()
        waitFor { vm.shift(published.id)?.status == ShiftStatus.CANCELLED }
        assertTrue(vm.shift(published.id)!!.isCancelled)
    }
}
