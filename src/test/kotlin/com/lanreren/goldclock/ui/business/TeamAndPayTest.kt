/*
 * Drives the team availability, payroll, requests inbox and leaderboard screens against the
 * fixture's business. Data is seeded as the right user. Availability and give-back requests are
 * made after signing in as the worker; the owner then signs in and refreshes vm before the screen
 * is composed. Payroll hours come from a row written straight into work_sessions by SQL. Results
 * are read back from PayrollStore, LeaderboardStore, the view model or the database.
 */
package com.lanreren.goldclock.ui.business

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.service.AvailabilityService
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.LeaderboardStore
import com.lanreren.goldclock.business.service.PayrollStore
import com.lanreren.goldclock.business.service.RequestService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Team availability, payroll, the requests inbox and the leaderboard switch against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TeamAndPayTest : ManagerFixture() {

    @Test fun teamAvailability() {
        val noa = hire("noa@example.com", "Noa")
        // Day key two days after the viewed week's start; it is marked unavailable and must then
        // show as a day label.
        val day = vm.cal.dayKey(vm.cal.addingDays(2, vm.s.weekStart))
        signIn("noa@example.com")
        // Saved as the worker for the view model's week, so the owner sees it only after the
        // forced refresh below.
        runBlocking { AvailabilityService.save(Availability.new(business, vm.weekKey, noa, "Noa").copy(unavailableDayKeys = listOf(day)), business) }
        signIn("owner@example.com")
        runBlocking { vm.refresh(true) }
        compose.setContent { TeamAvailabilityScreen(vm, state) {} }
        compose.onNodeWithText(vm.cal.dayLabel(day, true)).assertExists()
    }

    /**
     * Inserts one finished session that started ten hours ago and ended an hour ago, with 32400
     * worked seconds, which is nine hours. The business id and user id are interpolated into the
     * SQL text.
     */
    private fun workedDay(user: String) = sql("insert into work_sessions (id, business_id, user_id, display_name, start_time, end_time, " +
        "worked_seconds, status) values (gen_random_uuid(), '${business.id}', '$user', 'Noa', now() - interval '10 hours', " +
        "now() - interval '1 hours', 32400, 'done')")

    @Test fun payrollCsvAndOvertime() {
        workedDay(hire("noa@example.com", "Noa"))
        compose.setContent { PayrollScreen(vm, state) {} }
        waitFor { compose.onAllNodesWithText("Noa").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Share as a spreadsheet").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Sharing starts a chooser intent, read from the activities Robolectric recorded.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        val before = PayrollStore.settings(business.id).overtime.dailyHours
        compose.onNodeWithContentDescription("Overtime").performClick()
        compose.onAllNodesWithContentDescription("+").onFirst().performClick()
        // One tap on the first "+" in the overtime settings raises the daily threshold by half an
        // hour, and it is read back from PayrollStore with no wait.
        assertEquals(before + 0.5, PayrollStore.settings(business.id).overtime.dailyHours, 0.001)
    }

    @Test fun personSheetSetsTheWage() {
        val noa = hire("noa@example.com", "Noa")
        workedDay(noa)
        compose.setContent { PayrollScreen(vm, state) {} }
        waitFor { compose.onAllNodesWithText("Noa").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Noa").onFirst().performClick()
        // The last text field on the person sheet is the wage; 40 must be stored for this worker
        // once Save is tapped.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("40")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        assertEquals(40.0, PayrollStore.settings(business.id).wage(noa)!!, 0.001)
    }

    /** Noa gives her published shift back; the owner's Requests tab shows it. */
    private fun givenBack() {
        val noa = hire("noa@example.com", "Noa")
        // Eight days after the viewed week's start, which is past that week's seven days.
        val shift = shift(day = 8)
        runBlocking { vm.assign(noa, "Cook", shift); vm.publish() }
        signIn("noa@example.com")
        // The drop request is created as the worker, from the worker's own membership, which must
        // be the only one.
        runBlocking { RequestService.createDrop(vm.shift(shift.id)!!, business, BusinessService.loadMyMemberships(noa).single()) }
        signIn("owner@example.com")
        runBlocking { vm.refresh(true) }
        compose.setContent { RequestsInboxView(vm, state) }
    }

    @Test fun requestsInboxReopensAReturnedShift() {
        givenBack()
        compose.onNodeWithText("Approve").performScrollTo().performClick()
        // The first Approve opens a confirmation; the last Approve node confirms it, after which
        // no requests are pending.
        compose.onAllNodesWithText("Approve").onLast().performClick()
        waitFor { vm.pendingRequests.isEmpty() }
    }

    @Test fun requestsInboxDeclineSendsTheManagersNote() {
        givenBack()
        compose.onNodeWithText("Decline").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("Sorry, we're short that day")
        compose.onAllNodesWithText("Decline").onLast().performClick()
        // The note is checked in the database, with its apostrophe doubled as SQL string quoting
        // requires.
        waitFor { hasRow("select 1 from shift_requests where status = 'rejected' and manager_note = 'Sorry, we''re short that day'") }
    }

    @Test fun leaderboardOnAndOff() {
        compose.setContent { LeaderboardCard(business, canManage = true, compact = false) }
        waitFor { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // Also waits until LeaderboardStore is no longer busy, so the second toggle is not tapped
        // while the first save is still running.
        waitFor { LeaderboardStore.state(business.id).prefs.leaderboardEnabled && LeaderboardStore.busy.value.isEmpty() }
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        waitFor { !LeaderboardStore.state(business.id).prefs.leaderboardEnabled }
    }
}
