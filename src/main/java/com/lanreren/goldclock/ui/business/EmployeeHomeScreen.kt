package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.WorkProfileEditScreen

import kotlinx.coroutines.launch

/**
 * The employee's home in one business: the tabs of [EmployeeHomeScreenColumnContent] and the
 * sheets their callbacks open. One [EmployeeViewModel] per business id.
 */
@Composable
fun EmployeeHomeScreen(
    earnings: EarningsViewModel,
    state: ClockState,
    businessID: String,
    onBack: () -> Unit,
) {
    val vm: EmployeeViewModel = viewModel(key = "employee-$businessID") { EmployeeViewModel(businessID) }
    val esState = vm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val tabState = remember { mutableStateOf(EmployeeTab.SCHEDULE) }
    val daySheetState = remember { mutableStateOf<String?>(null) }
    val jobToPriceState = remember { mutableStateOf<StoredProfile?>(null) }
    val detailShiftState = remember { mutableStateOf<String?>(null) }
    val showPlannedVsActualState = remember { mutableStateOf(false) }
    val confirmLeaveState = remember { mutableStateOf(false) }
    val isLeavingState = remember { mutableStateOf(false) }
    val chatTargetState = remember { mutableStateOf<ChatTarget?>(null) }
    val hub: BusinessHubViewModel = viewModel()
    val pendingDestination = hub.state.collectAsState().value.pendingDestination

    // Visible while shown: marks the business as on screen and runs the first refresh.
    DisposableEffect(vm) {
        vm.onAppear()
        onDispose { vm.onDisappear() }
    }
    // Opens what a push or link named for this business, once: its chat, tab, week or shift.
    LaunchedEffect(pendingDestination) {
        when (val d = hub.takeDestination(businessID)) {
            is BusinessRouter.Destination.Chat -> chatTargetState.value = d.target
            is BusinessRouter.Destination.Requests -> tabState.value = EmployeeTab.REQUESTS
            is BusinessRouter.Destination.Schedule -> { tabState.value = EmployeeTab.SCHEDULE; d.weekKey?.let(vm.cal::weekStart)?.let(vm::goToWeek) }
            is BusinessRouter.Destination.Availability -> { tabState.value = EmployeeTab.AVAILABILITY; d.weekKey?.let(vm.cal::weekStart)?.let(vm::goToWeek) }
            is BusinessRouter.Destination.StartShift -> detailShiftState.value = d.shiftID
            else -> {}
        }
    }

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, state.s("חזרה", "Back"), Modifier.clickable { onBack() }, tint = Palette.gold)
            Text(vm.business.name, color = Palette.ivory, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        EmployeeHomeScreenColumnContent(esState, scope, vm, state, tabState, earnings, daySheetState, jobToPriceState,
            detailShiftState, showPlannedVsActualState, confirmLeaveState, isLeavingState, chatTargetState).Content()
    }

    daySheetState.value?.let { day ->
        DayClaimSheet(vm, state, day, onOpenShift = { detailShiftState.value = it }, onClose = { daySheetState.value = null })
    }
    detailShiftState.value?.let { id ->
        ShiftDetailSheet(vm, earnings, state, id) { detailShiftState.value = null }
    }
    if (showPlannedVsActualState.value) {
        PlannedVsActualSheet(vm, state) { showPlannedVsActualState.value = false }
    }
    jobToPriceState.value?.let { job ->
        WorkProfileEditScreen(job, state.isEnglish, state.symbol,
            onSave = { updated ->
                earnings.saveProfiles(state.profiles.map { if (it.id == updated.id) updated else it })
                jobToPriceState.value = null
            },
            onCancel = { jobToPriceState.value = null })
    }
    chatTargetState.value?.let { target ->
        ChatScreen(vm.business, state, target,
            onOpen = { chatTargetState.value = it },
            onClose = { chatTargetState.value = null })
    }
    if (confirmLeaveState.value) {
        BizConfirm(
            title = state.s("לעזוב את ${vm.business.name}?", "Leave ${vm.business.name}?"),
            message = state.s("המשמרות העתידיות שלך יוחזרו למנהל. כדי לחזור צריך קוד הזמנה חדש.",
                "Your future shifts go back to the manager. To come back you'll need a new invite code."),
            confirmLabel = state.s("עזיבה", "Leave"),
            onConfirm = {
                confirmLeaveState.value = false
                isLeavingState.value = true
                scope.launch {
                    val left = vm.leave()
                    isLeavingState.value = false
                    if (left) onBack()
                }
            },
            onDismiss = { confirmLeaveState.value = false },
        )
    }
    esState.value.toast?.let { msg ->
        Box(Modifier.fillMaxWidth().statusBarsPadding().padding(top = 60.dp), contentAlignment = Alignment.TopCenter) {
            BizToastView(msg)
        }
    }
    if (detailShiftState.value == null && daySheetState.value == null) {
        BizErrorAlert(esState.value.error) { vm.clearError() }
    }
}

/** Clears the load error and loads again. */
internal suspend fun retryLoad(vm: EmployeeViewModel) {
    vm.clearLoadError()
    vm.refresh()
}
