/*
 * Renders the manager home body as a header stacked over a content area chosen by the current tab.
 * Nearly all navigation is done by writing to the MutableState holders the caller passes in:
 * tabState, setupState, moreRouteState, chatTargetState, plannerSheetState and guideBookState. The
 * owner of those holders reacts to the changes. Business actions such as reload and reopen run as
 * coroutines in the given scope, and their busy and error flags are read back through msState, so
 * the banner and the reopen control follow the outcome.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.ChatTarget
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the manager home screen: header (error banner, closed notice, tab bar) and the selected tab's content. */
@Composable
internal fun ColumnScope.ManagerHomeScreenBizContent(
    model: ManagerViewModel,
    state: ClockState,
    presentation: ManagerPresentation,
    msState: State<ManagerState>,
    scope: CoroutineScope,
    tabState: MutableState<ManagerTab>,
    earnings: EarningsViewModel,
    hasStandingShifts: Boolean,
    setupState: MutableState<Pair<SetupMode, Boolean>?>,
    moreRouteState: MutableState<ManagerMoreRoute?>,
    chatTargetState: MutableState<ChatTarget?>,
    plannerSheetState: MutableState<Boolean>,
    guideBookState: MutableState<Boolean>
) {
    // Header: error banner, closed-business notice and segmented tabs.
    Column(
        Modifier.padding(horizontal = 20.dp).padding(top = 10.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
                // Load error banner with retry and dismiss.
                msState.value.loadError?.let { err ->
                    BizErrorBanner(
                        error = err,
                        onRetry = remember(scope, model) {{
                            // The reload runs asynchronously, so the banner's retry callback
                            // returns right away instead of waiting for the result.
                            scope.launch { reloadBusiness(model) }
                            // The trailing Unit sets the inner lambda's result type, so remember
                            // stores a () -> Unit rather than a lambda returning the launched Job.
                            // Because remember is keyed on scope and model, the callback is only
                            // rebuilt when one of those changes.
                            Unit
                        }},
                        onDismiss = remember(model) {{ model.clearLoadError() }}
                    )
                }
                // Closed-business notice with a reopen action.
                if (!model.business.isActive) {
                    // This notice appears only while model.business.isActive is false, and it sits
                    // between the error banner and the tab bar.
                    Row(
                        Modifier.fillMaxWidth()
                            .background(Palette.red.copy(0.12f), RoundedCornerShape(14.dp))
                            .border(1.dp, Palette.red.copy(0.35f), RoundedCornerShape(14.dp))
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The null content description marks the lock icon as decorative, since
                        // the text beside it carries the meaning.
                        Icon(Icons.Default.Lock, null, Modifier.size(16.dp), tint = Palette.red)
                        // weight(1f) lets the message take the row's leftover width, which keeps
                        // the reopen action at the trailing edge.
                        Text(
                            state.s(
                                "העסק סגור — אין הרשמות והצטרפויות. הלוח נשאר גלוי לצפייה.",
                                "This business is closed — no sign-ups or joins. The schedule stays visible."
                            ),
                            Modifier.weight(1f), color = Palette.ivory.copy(0.8f), fontSize = 13.sp
                        )
                        // The action is disabled while msState reports isBusy, so repeated taps
                        // cannot start overlapping reopen calls.
                        Text(
                            state.s("פתח מחדש", "Reopen"),
                            Modifier.clickable(enabled = !msState.value.isBusy) {
                                // The reopen runs in the caller's scope and returns without
                                // waiting. The "; Unit" makes the click handler end in Unit
                                // instead of the Job.
                                scope.launch {
                                    // Once the business is active again, this notice disappears on
                                    // the next recomposition.
                                    reopenBusiness(model)
                                }; Unit
                            },
                            color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // Four tabs are always present, and MORE is added only when presentation is not
                // OWNER_APP. For example, OWNER_APP gets four tabs, while any other presentation
                // gets five.
                val tabs = listOf(
                    ManagerTab.OVERVIEW to state.s("סקירה", "Home"),
                    ManagerTab.PLANNER to state.s("לוח", "Planner"),
                    ManagerTab.TEAM to state.s("צוות", "Team"),
                    ManagerTab.REQUESTS to state.s("בקשות", "Requests")
                ) + if (presentation == ManagerPresentation.OWNER_APP) emptyList() else listOf(
                    ManagerTab.MORE to state.s("עוד", "More")
                )
                // Badges are counts taken from the model. TEAM shows pendingJoins.size, and
                // REQUESTS shows readyRequests plus unplannedAwaiting, so 2 ready and 1 unplanned
                // display as 3. Picking a tab writes tabState, which re-runs the when block below.
                BizSegmented(
                    options = tabs,
                    selected = tabState.value,
                    badge = mapOf(
                        ManagerTab.TEAM to model.pendingJoins.size,
                        ManagerTab.REQUESTS to model.readyRequests.size + model.unplannedAwaiting.size
                    )
                ) { tabState.value = it }
            }

            // weight(1f) is only available in a ColumnScope, which is why this function is an
            // extension on it. The content area fills whatever height the header leaves.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Each branch builds one tab's view, and every route into a sheet or sub-screen
                // goes through the hoisted state holders.
                when (tabState.value) {
                    // The setup mode is EDIT when standing shifts exist and FIRST_RUN otherwise.
                    // onGoPlanner calls model.focusPlanner before switching tabs, so the planner
                    // opens on the requested target.
                    ManagerTab.OVERVIEW -> ManagerOverview(
                        model, earnings, state,
                        onOpenSetup = {
                            openSetup(setupState, if (hasStandingShifts) SetupMode.EDIT else SetupMode.FIRST_RUN)
                        },
                        onGoTab = { tabState.value = it },
                        onGoPlanner = {
                            model.focusPlanner(it)
                            tabState.value = ManagerTab.PLANNER
                        },
                        onOpenMore = { moreRouteState.value = it },
                        onOpenInbox = { chatTargetState.value = ChatTarget.Inbox }
                    )
                    // The planner reports its week sheet's open state upward through
                    // plannerSheetState.
                    ManagerTab.PLANNER -> WeekPlannerView(
                        model, state,
                        onOpenMember = { moreRouteState.value = ManagerMoreRoute.Member(it) },
                        onWeekSheetChanged = { plannerSheetState.value = it }
                    )
                    // Both callbacks set moreRouteState, either to a Member route or to Payroll.
                    ManagerTab.TEAM -> MembersView(
                        model, state,
                        onOpenMember = { moreRouteState.value = ManagerMoreRoute.Member(it) },
                        onPayroll = { moreRouteState.value = ManagerMoreRoute.Payroll }
                    )
                    // This view receives only the model and state, so it takes no navigation
                    // callbacks.
                    ManagerTab.REQUESTS -> RequestsInboxView(model, state)
                    // Unlike the other tabs, the MORE content is placed in its own vertically
                    // scrolling column. The 40dp bottom padding leaves space after the last
                    // section.
                    ManagerTab.MORE -> Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp).padding(top = 6.dp, bottom = 40.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The setup mode is chosen the same way as on the overview tab, so both
                        // entry points open the same mode.
                        ManagerMoreSections(
                            model = model,
                            state = state,
                            onOpenRoute = { moreRouteState.value = it },
                            onOpenSetup = {
                                openSetup(setupState, if (hasStandingShifts) SetupMode.EDIT else SetupMode.FIRST_RUN)
                            },
                            onOpenGuideBook = { guideBookState.value = true }
                        )
                    }
                }
            }
}
