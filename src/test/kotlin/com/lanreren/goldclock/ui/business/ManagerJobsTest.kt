/*
 * Exercises owner tasks on one business by composing a single screen per test over a
 * ManagerViewModel, acting through it and then polling the view model or BusinessService until the
 * change has landed. Owners, invites and workers come from helpers in BizUiTest. manager() reloads
 * memberships before it builds the view model, so the model sees the business just created. Checks
 * run inside until blocks because saves finish after the tap returns. Member changes are read back
 * from BusinessService rather than from the screen.
 */
package com.lanreren.goldclock.ui.business

import android.Manifest
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.model.MemberStatus
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.stubs.DeviceLocation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Owner jobs on one business, each from its screen. */
@RunWith(RobolectricTestRunner::class)
class ManagerJobsTest : BizUiTest() {

    /**
     * Reloads the coordinator's memberships first, then builds the view model and blocks on a
     * forced refresh, so the screen starts with loaded data.
     */
    private fun manager(businessID: String): ManagerViewModel {
        runBlocking { BusinessSyncCoordinator.reloadMemberships() }
        return ManagerViewModel(businessID).also { runBlocking { it.refresh(true) } }
    }

    @Test fun inviteCodeQrLinkAndNewCode() {
        val (id, code) = ownerWithInvite()
        val model = manager(id)
        compose.setContent { InviteScreen(model, state) {} }
        // The code must appear on screen as its first three and last three characters joined by
        // two spaces.
        sees(code.take(3) + "  " + code.takeLast(3))
        tap("Create & share a link")
        until { shared()?.getStringExtra(Intent.EXTRA_TEXT)?.contains("24 hours") == true }
        tap("New code")
        tap("Create")
        // Waits for an invite in the view model's state whose code differs from the old one; a
        // null invite during the swap does not count.
        until { model.state.value.invite?.code.let { it != null && it != code } }
        runBlocking {
            // lookupInvite must throw BusinessError for the replaced code; reaching fail means the
            // old code still resolves.
            try { BusinessService.lookupInvite(code); fail("old code still works") } catch (e: BusinessError) {}
        }
    }

    @Test fun memberEditAndRemove() {
        val (id, code) = ownerWithInvite()
        val worker = approvedWorker(code)
        val model = manager(id)
        compose.setContent { MemberDetailScreen(model, state, worker) {} }
        compose.onNodeWithContentDescription("Edit").performClick()
        tap("Barista")
        tap("Senior")
        // The single toggleable node on the edit form is the doubles switch, as the canWorkDoubles
        // check below shows.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        tap("Save changes")
        until {
            // Barista was tapped on top of the worker's roles; the saved member must hold exactly
            // Cook and Barista, level SENIOR and doubles on.
            runBlocking { BusinessService.loadMembers(model.business).first }.single { it.userRecordID == worker }
                .let { it.assignedRoles.toSet() == setOf("Cook", "Barista") && it.level == StaffLevel.SENIOR && it.canWorkDoubles }
        }
        compose.onNodeWithContentDescription("Edit").performClick()
        tap("Remove from business")
        tap("Remove")
        until { runBlocking { BusinessService.loadMembers(model.business).first }.single { it.userRecordID == worker }.status == MemberStatus.REMOVED }
    }

    @Test fun businessSettingsRolesCloseReopenDelete() {
        val (id, _) = ownerWithInvite()
        val model = manager(id)
        val hours = model.business.maxWeeklyHours
        compose.setContent { BusinessSettingsScreen(model, state) {} }
        field("Business name").performTextReplacement("Cafe Noa")
        // The first "+" control raises the weekly hours limit by one; the until below compares it
        // with the value read before composing.
        compose.onAllNodesWithContentDescription("+")[0].performScrollTo().performClick()
        tap("Save")
        until { model.business.name == "Cafe Noa" && model.business.maxWeeklyHours == hours + 1 }
        field("New role").performTextInput("Host")
        compose.onNodeWithContentDescription("Add role").performScrollTo().performClick()
        until { "Host" in model.business.roles }
        // Cashier is added by a single tap rather than typed, and must then appear in the business
        // roles.
        tap("Cashier")
        until { "Cashier" in model.business.roles }
        tap("Close business")
        tap("Close")
        until { !model.business.isActive }
        tap("Reopen")
        until { model.business.isActive }
        tap("Delete business permanently")
        tap("Delete")
        // An empty membership list is taken as proof that the business is gone.
        until { BusinessSyncCoordinator.memberships.value.isEmpty() }
    }

    @Test fun approveAndRejectJoinRequests() {
        val (id, code) = ownerWithInvite()
        runBlocking {
            // Two workers ask to join with the same code, each after its own login, so two
            // requests are pending before the owner signs in again.
            login("worker@example.com")
            BusinessService.requestJoin(BusinessService.lookupInvite(code), "Noa", "")
            login("second@example.com")
            BusinessService.requestJoin(BusinessService.lookupInvite(code), "Dan", "")
        }
        login("owner@example.com")
        val model = manager(id)
        compose.setContent { MembersView(model, state, onOpenMember = {}, onPayroll = {}) }
        sees("Noa")
        compose.onAllNodesWithText("Approve")[0].performSemanticsAction(SemanticsActions.OnClick)
        // The count rising from two to three shows the approval form has opened; its Cook choice
        // and its Approve button are the last matching nodes, hence tapLast.
        until { compose.onAllNodesWithText("Approve").fetchSemanticsNodes().size == 3 }
        tapLast("Cook")
        tapLast("Approve")
        until { model.pendingJoins.size == 1 && model.approvedMembers.size == 2 }
        // Only one of the two requesters is approved at this point, so single picks that one and
        // checks it got only Cook.
        assertEquals(listOf("Cook"), model.approvedMembers.single { it.displayName in setOf("Noa", "Dan") }.assignedRoles)
        until { compose.onAllNodesWithText("Decline").fetchSemanticsNodes().size == 1 }
        tap("Decline")
        // Decline also asks for confirmation: there is one Decline before the tap and two after
        // it, and the last one confirms.
        until { compose.onAllNodesWithText("Decline").fetchSemanticsNodes().size == 2 }
        tapLast("Decline")
        // Rejecting must empty the pending list while the approved count stays at two.
        until { model.pendingJoins.isEmpty() && model.approvedMembers.size == 2 }
    }

    @Test fun workLocationAndGeofence() {
        val (id, _) = ownerWithInvite()
        val model = manager(id)
        // Location permission is granted and a device position is set before composing, so "Use my
        // current location" has a fix to read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        DeviceLocation.set(32.0853, 34.7818)
        compose.setContent { WorkLocationScreen(model, state) {} }
        tap("Use my current location")
        tap("Required")
        tap("Save")
        // Latitude is compared within 1e-6 rather than exactly, since it passes through doubles on
        // its way to the saved business.
        until { model.business.geofenceMode == GeofenceMode.REQUIRED && Math.abs(model.business.latitude - 32.0853) < 1e-6 }
    }
}
