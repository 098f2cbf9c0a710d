package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanreren.goldclock.business.model.ChatTarget
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.ui.GuideBookScreen
import com.lanreren.goldclock.ui.Guides
import com.lanreren.goldclock.ui.Palette

/** The view model of one business, one instance per business ID. */
@Composable
fun managerViewModel(businessID: String): ManagerViewModel =
    viewModel(key = "manager-$businessID") { ManagerViewModel(businessID) }

/** Opens the setup wizard; only the first run may be skipped. */
fun openSetup(setupState: MutableState<Pair<SetupMode, Boolean>?>, mode: SetupMode) {
    setupState.value = mode to (mode == SetupMode.FIRST_RUN)
}

internal suspend fun reloadBusiness(model: ManagerViewModel) = model.refresh(true)

/**
 * The manager's home for one business: a title row, then [ManagerHomeScreenBizContent] (tabs),
 * with the setup wizard, a More route or a chat screen drawn over it when one is open.
 */
@Composable
fun ManagerHomeScreen(
    earnings: EarningsViewModel,
    state: ClockState,
    businessID: String,
    hub: BusinessHubViewModel,
    presentation: ManagerPresentation,
    onOpenHub: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    val model = managerViewModel(businessID)
    val msState = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val tabState = remember { mutableStateOf(ManagerTab.OVERVIEW) }
    val setupState = remember { mutableStateOf<Pair<SetupMode, Boolean>?>(null) }
    val moreRouteState = remember { mutableStateOf<ManagerMoreRoute?>(null) }
    val chatTargetState = remember { mutableStateOf<ChatTarget?>(null) }
    val plannerSheetState = remember { mutableStateOf(false) }
    val guideBookState = remember { mutableStateOf(false) }
    val pendingDestination = hub.state.collectAsState().value.pendingDestination
    DisposableEffect(model) { model.onAppear(); onDispose { model.onDisappear() } }
    // Opens what a push or link named for this business, once: its chat, tab or week.
    LaunchedEffect(pendingDestination) {
        when (val d = hub.takeDestination(businessID)) {
            is BusinessRouter.Destination.Chat -> chatTargetState.value = d.target
            is BusinessRouter.Destination.Requests -> tabState.value = ManagerTab.REQUESTS
            is BusinessRouter.Destination.JoinInbox -> tabState.value = ManagerTab.TEAM
            is BusinessRouter.Destination.Schedule -> { tabState.value = ManagerTab.PLANNER; d.weekKey?.let(model.cal::weekStart)?.let(model::goToWeek) }
            is BusinessRouter.Destination.Availability -> { moreRouteState.value = ManagerMoreRoute.Availability; d.weekKey?.let(model.cal::weekStart)?.let(model::goToWeek) }
            else -> {}
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (presentation == ManagerPresentation.HUB) {
                    Icon(Icons.Default.ArrowBack, state.s("חזרה", "Back"),
                        Modifier.size(24.dp).clickable { hub.pop() }, tint = Palette.gold)
                }
                Text(model.business.name, Modifier.weight(1f), color = Palette.ivory,
                    fontSize = 20.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                if (presentation == ManagerPresentation.OWNER_APP) {
                    Icon(Icons.Default.Apps, state.s("העסקים שלי", "My businesses"),
                        Modifier.size(24.dp).clickable { onOpenHub() }, tint = Palette.gold)
                    Icon(Icons.Default.Settings, state.s("הגדרות", "Settings"),
                        Modifier.size(24.dp).clickable { onOpenSettings() }, tint = Palette.gold)
                }
            }
            ManagerHomeScreenBizContent(
                model, state, presentation, msState, scope, tabState, earnings,
                hasStandingShifts = model.business.shiftPlan != null,
                setupState = setupState, moreRouteState = moreRouteState,
                chatTargetState = chatTargetState, plannerSheetState = plannerSheetState,
                guideBookState = guideBookState,
            )
        }
        msState.value.toast?.let { BizToastView(it, Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 8.dp)) }
        setupState.value?.let { (mode, canSkip) ->
            BusinessSetupWizard(
                model, state, mode, canSkip,
                onCancel = { setupState.value = null },
                onFinish = { _, week ->
                    setupState.value = null
                    model.goToWeek(model.cal.weekStart(week))
                    tabState.value = ManagerTab.PLANNER
                },
            )
        }
        moreRouteState.value?.let { route ->
            ManagerMoreScreen(model, state, route,
                onOpenRoute = { moreRouteState.value = it },
                onClose = { moreRouteState.value = null })
        }
        chatTargetState.value?.let { target ->
            ChatScreen(model.business, state, target,
                onOpen = { chatTargetState.value = it },
                onClose = { chatTargetState.value = null })
        }
        if (guideBookState.value) GuideBookScreen(state, Guides.managerBook, onClose = { guideBookState.value = false }, onReplay = null)
        BizErrorAlert(msState.value.error) { model.clearError() }
    }
}
