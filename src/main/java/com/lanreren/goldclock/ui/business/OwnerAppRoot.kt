/*
 * Reads the owner app's live inputs from shared flows and passes them, with the remembered overlay
 * state, to OwnerAppRootContent. Those inputs are the memberships filtered down to owned ones, the
 * chosen business, the signed-in user id, pending routes and the bootstrap status. The root calls
 * bootstrapBusinessSync once a user id exists. It also consumes a pending route when that route
 * names an owned business, opening it through openBusinessAfterDelay. The settings sheet is driven
 * by callbacks: it selects a business in AppRoleStore, moves the overlay to other screens, or asks
 * for the employee role.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Palette as PaletteIcon
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.launch

/**
 * Root of the owner app: works out the owned businesses, the selected one, the account and the
 * bootstrap state, and hands them to [OwnerAppRootContent].
 */
@Composable
fun OwnerAppRoot(vm: EarningsViewModel, state: ClockState) {
    val hub: BusinessHubViewModel = viewModel()
    val hs = hub.state.collectAsState()
    val memberships by BusinessSyncCoordinator.memberships.collectAsState()
    val chosen by AppRoleStore.shared.businessID.collectAsState()
    val userID by AuthService.userID.collectAsState()
    val owned = memberships.filter { it.isOwner }
    // chosen is used only as a key, because resolvedBusinessID reads the store itself. Without
    // that key, a new selection would not recompute businessID until owned changed.
    val businessID = remember(owned, chosen) { AppRoleStore.shared.resolvedBusinessID(owned.map { it.id }) }
    // Starts at None. It is passed down as a MutableState, so the content's buttons and back
    // actions change the overlay by writing this value.
    val overlay = remember { mutableStateOf<OwnerOverlay>(OwnerOverlay.None) }
    val pending by BusinessRouter.pending.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on userID, so it runs again on each change of signed-in user and does nothing while
    // signed out.
    LaunchedEffect(userID) { if (userID != null) bootstrapBusinessSync() }
    // A push or link naming an owned business opens it here; other destinations stay for the hub.
    LaunchedEffect(pending, owned) {
        val d = pending ?: return@LaunchedEffect
        val id = d.businessIDOrNull?.takeIf { id -> owned.any { it.id == id } } ?: return@LaunchedEffect
        // Clearing pending stops the route from being opened twice. Without it, a later change to
        // owned would rerun this effect with the same destination.
        BusinessRouter.pending.value = null
        // This is launched in the composition scope rather than the effect's own scope. Clearing
        // pending just above restarts the effect, which would cancel a coroutine tied to it.
        scope.launch { openBusinessAfterDelay(OwnedOpen(id, d, false), hub, state) }
    }
    // accountReady is always true on this path, so in the content only the business, sign-in and
    // bootstrap checks decide which screen shows.
    OwnerAppRootContent(
        vm, state, owned, businessID, scope, hub,
        accountReady = true,
        signedIn = userID != null,
        title = state.s("העסק שלי", "My business"),
        overlay = overlay,
        lastBootstrap = BusinessSyncCoordinator.lastBootstrap.collectAsState(),
        isBootstrapping = BusinessSyncCoordinator.isBootstrapping.collectAsState(),
        lastError = BusinessSyncCoordinator.lastError.collectAsState(),
        hs = hs,
    )
}

/** The owner's settings button. */
@Composable
fun OwnerGear(onOpenSettings: () -> Unit) {
    IconButton(onClick = onOpenSettings) { Icon(Icons.Default.Settings, s("הגדרות", "Settings"), tint = Palette.gold) }
}

/** The owner app's settings: the businesses, account, design, premium, guide and the way back to the clock. */
@Composable
fun OwnerAppSettingsSheet(
    vm: EarningsViewModel,
    state: ClockState,
    owned: List<BusinessMembership>,
    businessID: String?,
    onSwitchRole: (AppRole) -> Unit,
    onDismiss: () -> Unit,
    onOpenHub: () -> Unit,
    onOpenDesign: () -> Unit,
    onOpenPaywall: () -> Unit,
    onOpenGuide: () -> Unit,
) {
    BizSheet(state.s("הגדרות", "Settings"), onDismiss) {
        // The business switcher appears only with two or more owned businesses. Selecting one
        // writes to AppRoleStore, which OwnerAppRoot reads back as chosen, and then closes the
        // sheet.
        if (owned.size > 1) {
            BizSectionHeader(state.s("העסק המוצג", "SHOWN BUSINESS"))
            BizCard {
                owned.forEach { m ->
                    Row(
                        Modifier.fillMaxWidth().clickable { AppRoleStore.shared.select(m.id); onDismiss() }.padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(m.business.name, color = Palette.ivory, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // The check follows the resolved businessID passed in, not the raw stored
                        // choice, so it marks the business actually on screen.
                        if (m.id == businessID) Icon(Icons.Default.Check, null, tint = Palette.gold)
                    }
                }
            }
        }
        BizCard {
            OwnerSettingsRow(Icons.Default.Apps, state.s("כל העסקים", "All businesses"), onOpenHub)
            OwnerSettingsRow(Icons.Default.PaletteIcon, state.s("עיצוב", "Design"), onOpenDesign)
            OwnerSettingsRow(Icons.Default.WorkspacePremium, state.s("פרימיום", "Premium"), onOpenPaywall)
            OwnerSettingsRow(Icons.AutoMirrored.Filled.MenuBook, state.s("מדריך", "Guide"), onOpenGuide)
            // Asks for the EMPLOYEE role through the caller. OwnerAppRootContent wires this
            // callback to AppRoleStore.setRole.
            OwnerSettingsRow(Icons.Default.Timer, state.s("לשעון האישי", "Personal clock")) { onSwitchRole(AppRole.EMPLOYEE) }
        }
        SuggestionRow(state)
        BizCard {
            AccountStatusRow(state)
            DeleteAccountRow(state)
        }
    }
}

/**
 * One navigation entry of the settings sheet. The whole row is the tap target, not just the icon.
 */
@Composable
private fun OwnerSettingsRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Palette.gold)
        Text(title, color = Palette.ivory, fontSize = 15.sp)
    }
}
