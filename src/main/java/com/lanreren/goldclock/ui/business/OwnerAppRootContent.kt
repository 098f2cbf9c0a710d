/*
 * Chooses one owner-mode screen from the account, sign-in and bootstrap flags and the selected
 * business ID, then layers the hub toast and the current overlay over it. The `overlay`
 * MutableState is shared by every callback: screens open and close only by writing a new
 * `OwnerOverlay` value into it, and the `when` at the bottom reads it back on the next
 * recomposition. Settings is the centre of that navigation. Hub, Design and Guide open from it,
 * and Guide and Paywall close back to it. Role changes go through `AppRoleStore.shared.setRole`
 * instead of through the overlay.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.ui.AppDesignScreen
import com.lanreren.goldclock.ui.DesignShowcaseScreen
import com.lanreren.goldclock.ui.GuideBookScreen
import com.lanreren.goldclock.ui.Guides
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.PaywallScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owner root content: a banner while the personal clock runs, the manager dashboard (or sign-in /
 * bootstrap / create-business screens), the hub toast, and the current overlay on top.
 */
@Composable
internal fun OwnerAppRootContent(
    vm: EarningsViewModel,
    state: com.lanreren.goldclock.clock.ClockState,
    owned: List<BusinessMembership>,
    businessID: String?,
    scope: CoroutineScope,
    hub: BusinessHubViewModel,
    accountReady: Boolean,
    signedIn: Boolean,
    title: String,
    overlay: MutableState<OwnerOverlay>,
    lastBootstrap: State<Long?>,
    isBootstrapping: State<Boolean>,
    lastError: State<BusinessError?>,
    hs: State<HubState>,
) {
    val s = state
    // Children of this Box are drawn in the order they are declared, so the toast and then the
    // overlay, which come after the Column, are painted on top of the main content.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Banner shown while the personal clock is running or paused.
            if (s.phase != Phase.IDLE) {
                // The banner takes the status-bar padding itself. The content Box below then marks
                // that inset as consumed, so the screens under the banner do not pad for the
                // status bar a second time.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(Palette.gold)
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Icon(Icons.Default.Timer, null, Modifier.size(18.dp), tint = Palette.ink)
                    Text(
                        if (s.phase == Phase.PAUSED) s.s("השעון האישי שלך בהפסקה", "Your personal clock is on a break")
                        else s.s("השעון האישי שלך פועל", "Your personal clock is running"),
                        Modifier.weight(1f),
                        color = Palette.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Tapping this only sets the app role to EMPLOYEE through the shared role
                    // store. Any screen change that follows is up to whoever observes that role.
                    Text(
                        s.s("לשעון", "Open clock"),
                        Modifier
                            .background(Palette.ink.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
                            .clickable { AppRoleStore.shared.setRole(AppRole.EMPLOYEE) }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Palette.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            val selectedBusinessId = businessID
            // `weight(1f)` gives this Box whatever height the banner leaves. The status-bar inset
            // is consumed only while the banner shows. When the clock is idle, the inner screens
            // still pad for the status bar themselves.
            Box(
                Modifier
                    .weight(1f)
                    .then(if (s.phase != Phase.IDLE) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier),
                contentAlignment = Alignment.TopStart,
            ) {
                // Branches are tried in order and the first match wins. The first branch does not
                // check `signedIn`, so a selected business with a ready account always shows the
                // manager home. Example: businessID null, accountReady true, signedIn true,
                // lastBootstrap null and isBootstrapping true match nothing until the spinner
                // branch.
                when {
                    selectedBusinessId != null && accountReady -> {
                        // Keying on the business ID makes Compose drop ManagerHomeScreen's
                        // remembered state whenever the selected business changes, so each
                        // business starts from a fresh screen.
                        key(selectedBusinessId) {
                            ManagerHomeScreen(
                                vm, s, selectedBusinessId, hub, ManagerPresentation.OWNER_APP,
                                onOpenHub = { overlay.value = OwnerOverlay.Hub },
                                onOpenSettings = { overlay.value = OwnerOverlay.Settings },
                            )
                        }
                    }
                    // A user with no account goes straight to the owner sign-in path.
                    accountReady && !signedIn -> {
                        BusinessAuthScreen(role = AppRole.OWNER)
                    }
                    // Bootstrap finished or failed: show the error, or the create-business flow.
                    accountReady && (lastBootstrap.value != null || !isBootstrapping.value && lastError.value != null) -> {
                        // The error text is shown only when no bootstrap timestamp exists. If
                        // lastBootstrap is set, the create-business flow appears even when an
                        // error is also recorded.
                        if (lastBootstrap.value == null && lastError.value != null) {
                            BizScreen(
                                title,
                                subtitle = null,
                                trailing = { OwnerGear(onOpenSettings = { overlay.value = OwnerOverlay.Settings }) },
                                content = {
                                    Text(lastError.value?.toString().orEmpty(), color = Palette.ink, fontSize = 14.sp)
                                },
                            )
                        } else {
                            // CreateBusinessScreen is given a no-op back action in setup mode, so
                            // the gear is laid over its top-start corner, below the status bar, as
                            // the only way out to Settings here.
                            Box(Modifier) {
                                CreateBusinessScreen(vm, s, hub, onBack = {}, isSetup = true)
                                Box(
                                    Modifier.align(Alignment.TopStart).statusBarsPadding().padding(4.dp),
                                    contentAlignment = Alignment.TopStart,
                                ) {
                                    OwnerGear(onOpenSettings = { overlay.value = OwnerOverlay.Settings })
                                }
                            }
                        }
                    }
                    else -> BizScreen(
                        title,
                        subtitle = null,
                        trailing = { OwnerGear(onOpenSettings = { overlay.value = OwnerOverlay.Settings }) },
                        scrollable = false,
                        content = {
                            CircularProgressIndicator(color = Palette.gold)
                        },
                    )
                }
            }
        }
        // The toast comes after the main column and before the overlay, so it shows above the
        // content but is hidden under any open overlay.
        hs.value.toast?.let { toast ->
            BizToastView(toast, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 8.dp))
        }
        when (val o = overlay.value) {
            OwnerOverlay.None -> {}
            // Picking a business closes the Hub first, then starts `openBusinessAfterDelay` in the
            // caller's scope. That coroutine is therefore not tied to the Hub screen's composition
            // and keeps running after the Hub leaves it.
            OwnerOverlay.Hub -> BusinessHubScreen(
                vm, s,
                onBack = { overlay.value = OwnerOverlay.None },
                onOpen = { open ->
                    overlay.value = OwnerOverlay.None
                    scope.launch { openBusinessAfterDelay(open, hub, s) }
                },
            )
            OwnerOverlay.Settings -> OwnerAppSettingsSheet(
                vm, s, owned, businessID,
                onSwitchRole = { role -> AppRoleStore.shared.setRole(role) },
                onDismiss = { overlay.value = OwnerOverlay.None },
                onOpenHub = { overlay.value = OwnerOverlay.Hub },
                onOpenDesign = { overlay.value = OwnerOverlay.Design },
                onOpenPaywall = { overlay.value = OwnerOverlay.Paywall(null) },
                onOpenGuide = { overlay.value = OwnerOverlay.Guide },
            )
            // Closing Design returns to Settings and calls `designDidChange()`. Design passes its
            // own feature to the paywall, while Settings opens it with null.
            OwnerOverlay.Design -> AppDesignScreen(vm, s, {
                overlay.value = OwnerOverlay.Settings
                vm.designDidChange()
            }, onOpenDemo = { overlay.value = OwnerOverlay.Showcase }, onOpenPaywall = { f -> overlay.value = OwnerOverlay.Paywall(f) })
            // The showcase always opens the paywall for the DESIGN feature, and its back action
            // returns to Design rather than Settings.
            OwnerOverlay.Showcase -> DesignShowcaseScreen(vm, s, { overlay.value = OwnerOverlay.Design }, onOpenPaywall = { overlay.value = OwnerOverlay.Paywall(PremiumFeature.DESIGN) })
            // The guide shows the manager book with replay turned off, and it closes back to
            // Settings.
            OwnerOverlay.Guide -> GuideBookScreen(s, Guides.managerBook, onClose = { overlay.value = OwnerOverlay.Settings }, onReplay = null)
            is OwnerOverlay.Paywall -> PaywallScreen(s, o.feature, onClose = { overlay.value = OwnerOverlay.Settings })
        }
    }
}
