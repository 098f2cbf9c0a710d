/*
 * Lays out the employee home screen as a column with an optional load-error banner, a four-way tab
 * switcher, and a body that shows the selected tab's view. The class keeps no state of its own. It
 * reads and writes the Compose state holders its caller passes in, so tab changes, sheet targets
 * and dialog flags set here are seen by anything else holding the same holders. Child views report
 * taps through callbacks that only assign to those holders.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanreren.goldclock.business.model.ChatTarget
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.StoredProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content reads esState and the tab holder during composition, so a change to either redraws the
 * column.
 */
internal class EmployeeHomeScreenColumnContent(
    private val esState: androidx.compose.runtime.State<EmployeeState>,
    private val scope: CoroutineScope,
    private val vm: EmployeeViewModel,
    private val clockState: ClockState,
    private val tabState: androidx.compose.runtime.MutableState<EmployeeTab>,
    private val earnings: EarningsViewModel,
    private val daySheetState: androidx.compose.runtime.MutableState<String?>,
    private val jobToPriceState: androidx.compose.runtime.MutableState<StoredProfile?>,
    private val detailShiftState: androidx.compose.runtime.MutableState<String?>,
    private val showPlannedVsActualState: androidx.compose.runtime.MutableState<Boolean>,
    private val confirmLeaveState: androidx.compose.runtime.MutableState<Boolean>,
    private val isLeavingState: androidx.compose.runtime.MutableState<Boolean>,
    private val chatTargetState: androidx.compose.runtime.MutableState<ChatTarget?>,
) {
    @Composable
    fun Content() {
        Column(
                    Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Shows a banner with retry and dismiss while a load error is set.
                    esState.value.loadError?.let { msg ->
                        Box(Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                            // Retry launches the suspending retryLoad in the caller's scope, so
                            // that coroutine is tied to that scope and not to this composable.
                            BizErrorBanner(
                                error = msg,
                                onRetry = { scope.launch { retryLoad(vm) } },
                                onDismiss = vm::clearLoadError,
                            )
                        }
                    }

                    Box(
                        Modifier.padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 10.dp)
                    ) {
                        // Each tab is paired with a label built from a Hebrew and an English
                        // string, and this list is passed to BizSegmented in this order.
                        val tabs = listOf(
                            EmployeeTab.SCHEDULE to clockState.s("לוח", "Schedule"),
                            EmployeeTab.MINE to clockState.s("שלי", "Mine"),
                            EmployeeTab.REQUESTS to clockState.s("בקשות", "Requests"),
                            EmployeeTab.AVAILABILITY to clockState.s("אילוצים", "Constraints"),
                        )
                        // Only REQUESTS gets a badge, and vm.badgeCount is read during
                        // composition. Selecting a segment writes the tab holder, which makes the
                        // when below pick a different body.
                        BizSegmented(
                            options = tabs,
                            selected = tabState.value,
                            badge = mapOf(EmployeeTab.REQUESTS to vm.badgeCount),
                            onSelect = { tabState.value = it },
                        )
                    }

                    // weight(1f) gives the tab body whatever height the banner and switcher leave,
                    // so the body shrinks while the banner is shown.
                    Box(Modifier.weight(1f)) {
                        when (tabState.value) {
                            // onConnectCalendar only switches to the AVAILABILITY tab. onShiftTap
                            // and onPriceJob store the tapped value in their holders.
                            EmployeeTab.SCHEDULE -> ScheduleTab(
                                vm = vm,
                                earnings = earnings,
                                clockState = clockState,
                                onShiftTap = { daySheetState.value = it },
                                onConnectCalendar = { tabState.value = EmployeeTab.AVAILABILITY },
                                onPriceJob = { jobToPriceState.value = it },
                            )
                            // onLeaveBusiness only sets confirmLeaveState to true and does not
                            // leave by itself. isLeaving is read from isLeavingState on each
                            // recomposition.
                            EmployeeTab.MINE -> MineTab(
                                vm = vm,
                                earnings = earnings,
                                clockState = clockState,
                                onMonthTap = { detailShiftState.value = it },
                                onGoToSchedule = { tabState.value = EmployeeTab.SCHEDULE },
                                onPlannedVsActual = { showPlannedVsActualState.value = true },
                                onLeaveBusiness = { confirmLeaveState.value = true },
                                isLeaving = isLeavingState.value,
                                onOpenInbox = { chatTargetState.value = ChatTarget.Inbox },
                            )
                            // These two tabs get only the view model and clock state and have no
                            // callbacks into this screen.
                            EmployeeTab.REQUESTS -> EmployeeRequestsView(vm, clockState)
                            EmployeeTab.AVAILABILITY -> AvailabilityEditorView(vm, clockState)
                        }
                    }
                }
    }
}
