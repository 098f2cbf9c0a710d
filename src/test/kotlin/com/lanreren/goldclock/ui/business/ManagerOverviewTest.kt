/*
 * Checks the manager's overview and home screens against the fixture's business. One test seeds
 * two hired workers and a published shift on today's weekday. The other switches between home tabs
 * and checks that each shows its content. wipeStore runs after each test because EarningsViewModel
 * saves to the app's Store.
 */
package com.lanreren.goldclock.ui.business

import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.lanreren.goldclock.clock.EarningsViewModel
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import com.lanreren.goldclock.data.Store
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The OVERVIEW tab against the stand-in: today's published shifts and the week's coverage (who has no shift). */
@RunWith(RobolectricTestRunner::class)
class ManagerOverviewTest : ManagerFixture() {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The clock's view model saves to the app's store; that is left as a fresh install finds it. */
    @After fun wipeStore() { runBlocking { Store(app).wipe() } }

    @Test fun todayAndCoverage() {
        val noa = hire("noa@example.com", "Noa")
        hire("dan@example.com", "Dan")
        val today = vm.cal.weekdayIndex(Instant.now())
        // The shift runs from 00:00 to 23:00 on today's weekday index and needs two cooks. Only
        // the first worker is assigned, so coverage reads 1/2 and the second worker is listed
        // without a shift.
        runBlocking { vm.assign(noa, "Cook", shift(day = today, start = 0, end = 23, cooks = 2)); vm.publish() }
        var planner: String? = "none"
        compose.setContent {
            ManagerOverview(vm, EarningsViewModel(app), state, {}, {}, { planner = it }, {}, {})
        }
        compose.onNodeWithText("Noa").assertExists()
        compose.onNodeWithText("Dan").assertExists()
        compose.onNodeWithText("1/2").performScrollTo().performClick()
        // planner starts at a non-null marker, so finding null proves the coverage tap called the
        // planner callback with null.
        assertEquals(null, planner)
    }

    @Test fun homeTabsAndAMoreRoute() {
        compose.setContent {
            ManagerHomeScreen(EarningsViewModel(app), state, business.id, BusinessHubViewModel(), ManagerPresentation.HUB)
        }
        compose.onNodeWithText("Planner").performClick()
        compose.onNodeWithText("Publish schedule").assertExists()
        compose.onNodeWithText("Team").performClick()
        compose.onNodeWithText("Payroll").assertExists()
    }
}
