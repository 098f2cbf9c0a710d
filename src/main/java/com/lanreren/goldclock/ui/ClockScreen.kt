/*
 * Draws the clock from a ClockState and sends every user action to EarningsViewModel. The phase
 * decides the status label and which buttons show: start (plus vacation day) when idle; pause or
 * resume, finish and reset otherwise. A Box stacks layers in this order: the main column, one top
 * banner, the dialogs for early release, unplanned start and the location check, then the tour.
 * NavIcon, Total and GeofenceDialog are small private pieces of this layout.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.service.GeofencePrompt
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.pay.formatDurationHMS
import com.lanreren.goldclock.pay.formatMoney

/**
 * The main screen: the running shift's time and money, start / pause / resume / finish, the
 * day, week and month totals and the way to every other page. Swipe right for history, left for
 * settings, up for the business. The first-run tour (or one asked for again) runs over it.
 */
@Composable
fun ClockScreen(
    model: EarningsViewModel,
    state: ClockState,
    nav: ClockNav,
    showTutorial: Boolean,
    onTutorialDone: () -> Unit,
) {
    // Two pointerInput modifiers, each with its own awaitEachGesture loop, watch the same touches;
    // keying them on nav restarts the handlers when nav changes.
    Box(
        Modifier.fillMaxSize()
            .pointerInput(nav) { awaitEachGesture { detectHistorySettingsSwipe(nav) } }
            .pointerInput(nav) { awaitEachGesture { detectBusinessSwipe(nav) } },
    ) {
        // The content column comes first in the Box, so the banner and tour declared after it draw
        // above it.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The tutorialPulse tags name these controls for the tour; the start button below
                // is the third one tagged in this screen.
                NavIcon(Icons.Filled.History, state.s("היסטוריה", "History"), Modifier.tutorialPulse("historyButton", state), nav.history)
                NavIcon(Icons.Filled.Work, state.s("עבודות", "Jobs"), Modifier.tutorialPulse("profilesButton", state), nav.profiles)
                // A weighted spacer pushes tasks, goals and settings to the far edge of the row.
                Spacer(Modifier.weight(1f))
                NavIcon(Icons.Filled.Checklist, state.s("משימות", "Tasks"), Modifier, nav.tasks)
                NavIcon(Icons.Filled.Flag, state.s("יעדים", "Goals"), Modifier, nav.goals)
                NavIcon(Icons.Filled.Settings, state.s("הגדרות", "Settings"), Modifier, nav.settings)
            }
            // Shows the active profile's name, or the user's name when no profile is active.
            Text(
                state.activeProfile?.name ?: state.settings.userName,
                Modifier.fillMaxWidth(), color = Palette.gold, fontSize = 14.sp, textAlign = TextAlign.Center,
            )

            Column(
                Modifier.fillMaxWidth().appCard(prominent = true, padding = 20),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    when (state.phase) {
                        Phase.IDLE -> state.s("אין משמרת פעילה", "No shift running")
                        Phase.RUNNING -> state.s("במשמרת", "On shift")
                        Phase.PAUSED -> state.s("בהפסקה", "On a break")
                    },
                    color = Palette.dim, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
                Ltr {
                    Text(formatMoney(state.sessionEarnings, state.symbol, 2), color = Palette.ivory, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                }
                Ltr {
                    // Monospace keeps every digit the same width, so the ticking time doesn't
                    // shift sideways.
                    Text(formatDurationHMS(state.elapsed), color = Palette.soft(0.6f), fontSize = 16.sp, fontFamily = FontFamily.Monospace)
                }
            }

            // Equal weights give the three totals the same width.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Total(state.s("היום", "Today"), state.todayTotal, state, Modifier.weight(1f))
                Total(state.s("השבוע", "Week"), state.weekTotal, state, Modifier.weight(1f))
                Total(state.s("החודש", "Month"), state.monthTotal, state, Modifier.weight(1f))
            }
            // Takes all spare height, pushing the action buttons to the bottom of the screen.
            Spacer(Modifier.weight(1f))

            when (state.phase) {
                Phase.IDLE -> {
                    Box(Modifier.tutorialPulse("startButton", state)) {
                        // Start goes through requestStartShift, while the location dialog's "Start
                        // anyway" calls startShift directly.
                        GoldPill(state.s("התחל משמרת", "Start shift")) { model.requestStartShift() }
                    }
                    // Compared with true because activeProfile may be null; the vacation-day link
                    // shows only for a monthly profile.
                    if (state.activeProfile?.monthly == true) {
                        Text(
                            state.s("יום חופש", "Vacation day"),
                            Modifier.fillMaxWidth().clickable { model.addVacationDay() }.padding(8.dp),
                            color = Palette.gold, fontSize = 14.sp, textAlign = TextAlign.Center,
                        )
                    }
                }
                else -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.weight(1f)) {
                            // RUNNING offers pause and PAUSED offers resume, in the same slot
                            // beside finish.
                            if (state.phase == Phase.RUNNING) GoldPill(state.s("הפסקה", "Pause")) { model.pause() }
                            else GoldPill(state.s("המשך", "Resume")) { model.resume() }
                        }
                        Box(Modifier.weight(1f)) { GoldPill(state.s("סיים משמרת", "Finish shift")) { model.finishShift() } }
                    }
                    Text(
                        state.s("איפוס המשמרת", "Reset the shift"),
                        Modifier.fillMaxWidth().clickable { model.resetCurrentShift() }.padding(8.dp),
                        color = Palette.soft(0.45f), fontSize = 13.sp, textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // At most one banner shows, in this order of priority: flashLabel, then the millionaire
        // toast, then the shift-start banner.
        val note = state.flashLabel ?: state.millionaireToastMessage ?: state.shiftStartBanner
        if (note != null) {
            // Drawn after the column and offset 64dp below the status bar, so it floats over the
            // top of the screen instead of taking layout space.
            Text(
                note,
                Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp, start = 20.dp, end = 20.dp)
                    .background(Palette.gold, CircleShape).padding(horizontal = 18.dp, vertical = 10.dp),
                color = Palette.onAccent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        // The answer goes to confirmEarlyRelease as true for the employer and false for the user's
        // own choice; cancel and dismiss both drop the held-back finish.
        state.pendingEarlyRelease?.let { early ->
            AppDialog(
                title = state.s("יצאת מוקדם?", "Leaving early?"),
                body = state.s(
                    "חסרות ${early.shortfallFormatted} ליום מלא. המעסיק שחרר אותך מוקדם?",
                    "${early.shortfallFormatted} short of a full day. Did your employer send you home early?",
                ),
                buttons = listOf(
                    DialogButton(state.s("כן, המעסיק", "Yes, the employer")) { model.confirmEarlyRelease(true) },
                    DialogButton(state.s("לא, אני", "No, my choice")) { model.confirmEarlyRelease(false) },
                    DialogButton(state.s("ביטול", "Cancel"), cancel = true) { model.cancelPendingFinish() },
                ),
                onDismiss = { model.cancelPendingFinish() },
            )
        }
        // The message comes from the state; dismissing works the same as Cancel.
        state.unplannedPrompt?.let { message ->
            AppDialog(
                title = state.s("משמרת לא מתוכננת", "Unplanned shift"),
                body = message,
                buttons = listOf(
                    DialogButton(state.s("להתחיל בכל זאת", "Start anyway")) { model.confirmUnplannedStart() },
                    DialogButton(state.s("ביטול", "Cancel"), cancel = true) { model.dismissUnplannedPrompt() },
                ),
                onDismiss = { model.dismissUnplannedPrompt() },
            )
        }
        state.geofencePrompt?.let { prompt -> GeofenceDialog(prompt, state, model) }

        // The tour runs when it was asked for or has never been seen; when it finishes, it is
        // marked seen before onTutorialDone is called.
        if (showTutorial || !state.settings.tutorialSeen) {
            GuideRun(model, state, Guides.welcome, Guides.welcomeClosingHe, Guides.welcomeClosingEn) {
                model.markTutorialSeen()
                onTutorialDone()
            }
        }
    }
}

@Composable
private fun NavIcon(icon: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit) {
    // The label doubles as the icon's content description for accessibility services.
    Box(modifier.size(42.dp).appChip(21).clickable { onClick() }, contentAlignment = Alignment.Center) {
        Icon(icon, label, Modifier.size(20.dp), tint = Palette.gold)
    }
}

@Composable
private fun Total(label: String, amount: Double, state: ClockState, modifier: Modifier) {
    Column(modifier.appCard(padding = 12), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = Palette.dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        // Totals pass 0 to formatMoney where the session amount above passes 2.
        Ltr { Text(formatMoney(amount, state.symbol, 0), color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/** The location check before a shift: too far from the business, or no location to check. */
@Composable
private fun GeofenceDialog(prompt: GeofencePrompt, state: ClockState, model: EarningsViewModel) {
    // WarnOutside lets the user start the planned shift anyway; Blocked never allows a start and
    // passes no shift id; LocationUnavailable leaves it to the prompt's canStartAnyway.
    val (body, startId, canStart) = when (prompt) {
        is GeofencePrompt.WarnOutside -> Triple(
            state.s("נראה שאת/ה רחוק/ה מ${prompt.businessName}.", "You seem to be away from ${prompt.businessName}."),
            prompt.plannedShiftID, true,
        )
        is GeofencePrompt.Blocked -> Triple(
            state.s("אפשר להתחיל משמרת רק ליד ${prompt.businessName}.", "Shifts can only start near ${prompt.businessName}."),
            null, false,
        )
        is GeofencePrompt.LocationUnavailable -> Triple(
            state.s("לא הצלחנו לבדוק את המיקום.", "Your location couldn't be checked."),
            prompt.plannedShiftID, prompt.canStartAnyway,
        )
    }
    AppDialog(
        title = state.s("בדיקת מיקום", "Location check"),
        body = body,
        buttons = buildList {
            // The prompt is dismissed before startShift runs with the prompt's planned shift id,
            // which may be null.
            if (canStart) add(DialogButton(state.s("להתחיל בכל זאת", "Start anyway")) { model.dismissGeofencePrompt(); model.startShift(startId) })
            // Close is always offered, whether or not a start is allowed.
            add(DialogButton(state.s("סגור", "Close"), cancel = true) { model.dismissGeofencePrompt() })
        },
        onDismiss = { model.dismissGeofencePrompt() },
    )
}
