/*
 * Runs account and business-hub flows on their Compose screens inside the activity that BizUiTest
 * provides. Each test signs in through login or the fixture's helpers, or starts signed out. It
 * shows one screen, taps through it, and checks the result in AuthService,
 * BusinessSyncCoordinator, AppRoleStore, SuggestionService or the server's rows. ownerWithInvite
 * and approvedWorker set up the business on the server before the screen is shown, so the screen
 * loads data that already exists.
 */
package com.lanreren.goldclock.ui.business

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.business.supabase.SuggestionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account and hub jobs, each from its screen. */
@RunWith(RobolectricTestRunner::class)
class HubJobsTest : BizUiTest() {

    /**
     * Shows the sign-in screen and requests a code for email. The test returns only after the
     * confirmation naming that address is shown, which means the server has issued a code.
     */
    private fun askForCode(email: String) {
        compose.setContent { BusinessAuthScreen() }
        field("Email").performTextInput(email)
        tap("Send me a code")
        sees("We emailed $email")
    }

    @Test fun signInWithEmailCode() {
        askForCode("dana@example.com")
        // The code is read back from the server for this address, so the test types exactly what
        // was emailed.
        compose.onNode(hasSetTextAction()).performTextInput(server.lastCode("dana@example.com")!!)
        tap("Sign in")
        until { AuthService.isSignedIn }
    }

    @Test fun wrongCodeShownAsError() {
        askForCode("dana@example.com")
        // Picks a code that can never match the one issued: 654321 when the real code is 123456,
        // otherwise 123456.
        compose.onNode(hasSetTextAction()).performTextInput(if (server.lastCode("dana@example.com") == "123456") "654321" else "123456")
        tap("Sign in")
        sees("Something went wrong")
        assertFalse(AuthService.isSignedIn)
    }

    @Test fun signInWithGoogleStandIn() {
        compose.setContent { BusinessAuthScreen() }
        tap("Continue with Google")
        until { AuthService.isSignedIn }
    }

    @Test fun signOutAndDeleteAccount() {
        val first = login("dana@example.com")
        compose.setContent { DeleteAccountRow(state) }
        tap("Sign out")
        until { !AuthService.isSignedIn }
        login("dana@example.com")
        tap("Delete the business account")
        tap("Delete")
        until { !AuthService.isSignedIn }
        // Signing in again after deletion yields a new user id, so the deleted account was not
        // restored.
        assertNotEquals(first, login("dana@example.com"))
    }

    @Test fun createBusiness() {
        login("owner@example.com")
        compose.setContent { CreateBusinessScreen(earnings, state, BusinessHubViewModel(), onBack = {}) }
        field("Business name").performTextInput("Cafe Noa")
        field("City (optional)").performTextInput("Haifa")
        // Tapping Cashier adds it to the new business's roles, which the check below looks for.
        tap("Cashier")
        tap("Create business")
        // The new business counts only when it appears in the coordinator's memberships as owned,
        // with the name, city and role entered.
        until { BusinessSyncCoordinator.memberships.value.any { it.isOwner && it.business.name == "Cafe Noa" && it.business.city == "Haifa" && "Cashier" in it.business.roles } }
    }

    @Test fun joinByCodeThenWithdraw() {
        val (_, code) = ownerWithInvite()
        login("worker@example.com")
        compose.setContent { BusinessHubScreen(earnings, state, onBack = {}) }
        tap("Join a business")
        compose.onNode(hasSetTextAction()).performTextInput(code)
        tap("Find business")
        // Use another code appears once the invite has been found and the join form is shown.
        sees("Use another code")
        field("Your name (as the manager will see it)").performTextInput("Noa")
        tap("Send join request")
        sees("Waiting for the manager's approval")
        tap("Withdraw request")
        // Withdrawing removes the pending membership, leaving the worker with none.
        until { BusinessSyncCoordinator.memberships.value.isEmpty() }
    }

    @Test fun joinByLinkAndByQr() {
        val (_, code) = ownerWithInvite()
        login("worker@example.com")
        // A pending Join destination makes the hub open the join flow with this code, as an opened
        // link would.
        BusinessRouter.pending.value = BusinessRouter.Destination.Join(code)
        // The scanner is set to return the web join link for the code. Scan QR must read the code
        // back from the link to reach the found invite again.
        GmsBarcodeScanning.inView = BusinessRouter.webJoinURL(code)
        compose.setContent { BusinessHubScreen(earnings, state, onBack = {}) }
        sees("Use another code")
        tap("Use another code")
        tap("Scan QR")
        sees("Use another code")
    }

    @Test fun expiredInviteRefused() {
        val (_, code) = ownerWithInvite()
        // The statement has no filter and expires every invite, including the one just created.
        sql("update public.invites set expires_at = now() - interval '1 day'")
        login("worker@example.com")
        BusinessRouter.pending.value = BusinessRouter.Destination.Join(code)
        compose.setContent { BusinessHubScreen(earnings, state, onBack = {}) }
        sees("This business code has expired. Ask your manager for a new one.")
    }

    @Test fun openBusinessFromHub() {
        ownerWithInvite()
        signedInWithMemberships("owner@example.com")
        compose.setContent { BusinessHubScreen(earnings, state, onBack = {}) }
        tap("Cafe")
        sees("Planner")
    }

    @Test fun refreshHubShowsServerChange() {
        ownerWithInvite()
        signedInWithMemberships("owner@example.com")
        compose.setContent { BusinessHubScreen(earnings, state, onBack = {}) }
        sees("Cafe")
        // The sign-in's own bootstrap runs first; its timers wait on the main looper's clock, which Robolectric moves only when told.
        until {
            // Each poll moves the main looper's clock one second forward before checking that a
            // bootstrap has finished and none is running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            BusinessSyncCoordinator.lastBootstrap.value != null && !BusinessSyncCoordinator.isBootstrapping.value
        }
        // The name changes only on the server, so it can appear on screen only through the
        // refresh.
        sql("update public.businesses set name = 'Bakery'")
        // The refresh button: the first clickable node with neither text nor a description.
        compose.onAllNodes(SemanticsMatcher("refresh") {
            SemanticsActions.OnClick in it.config && SemanticsProperties.ContentDescription !in it.config && SemanticsProperties.Text !in it.config
        })[0].performClick()
        sees("Bakery")
    }

    @Test fun ownerAppSettingsSwitchToClock() {
        login("owner@example.com")
        AppRoleStore.shared.setRole(AppRole.OWNER)
        compose.setContent { OwnerAppRoot(earnings, state) }
        until { compose.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Settings").performClick()
        tap("Personal clock")
        until { AppRoleStore.shared.chosenRole.value == AppRole.EMPLOYEE }
    }

    @Test fun employeeNotOfferedOwnerOnlyActions() {
        val (_, code) = ownerWithInvite()
        approvedWorker(code)
        signedInWithMemberships("worker@example.com")
        compose.setContent { BusinessHubScreen(earnings, state, onBack = {}) }
        tap("Cafe")
        sees("Schedule")
        // A worker's business view lacks the Planner, and the hub offers no New business action.
        compose.onNodeWithText("Planner").assertDoesNotExist()
        compose.onNodeWithText("New business").assertDoesNotExist()
    }

    @Test fun switchBetweenClockAndOwnerApp() {
        compose.setContent { AppSideSwitcher(state) }
        tap("Business owner")
        // The role choice is stored as soon as the switcher is tapped, so no wait is needed before
        // the check.
        assertEquals(AppRole.OWNER, AppRoleStore.shared.chosenRole.value)
        tap("My clock")
        assertEquals(AppRole.EMPLOYEE, AppRoleStore.shared.chosenRole.value)
    }

    @Test fun sendSuggestion() {
        login("dana@example.com")
        compose.setContent { SuggestionSheet(state) {} }
        compose.onNode(hasSetTextAction()).performTextInput("A dark mode for the widget")
        tap("Send")
        sees("It arrived.")
    }

    @Test fun anIdeaSentSignedOutArrivesAndCountsForThisInstall() {
        compose.setContent { SuggestionSheet(state) {} }
        // A signed-out install starts with five ideas left; the wait lets the count load first.
        until { SuggestionService.left.value == 5 }
        compose.onNodeWithText("Send").assertIsNotEnabled() // a blank idea
        compose.onNode(hasSetTextAction()).performTextInput("Let me copy last week's schedule onto this one.")
        tap("Send")
        sees("It arrived.")
        // One send uses one of the five.
        assertEquals(4, SuggestionService.left.value)
        // The stored idea has no user id because it was sent while signed out.
        assertTrue(hasRow("select 1 from public.suggestions where user_id is null and body like 'Let me copy%'"))
    }
}
