/*
 * Compose sheets for an employee who is viewing one shift and asking to swap it. ShiftDetailSheet
 * reads the view model's state and runs an overlap check through vm.conflictsPreview. It passes
 * its remembered state holders to ShiftDetailSheetContent. On top of the sheet it can show a
 * toast, a give-back confirmation, the swap sheet and an error alert, each driven by those holders
 * or by view model state. SwapRequestSheet keeps only two remembered ids and recomputes the
 * candidates, target, exchangeable shifts and exchange shift from them on every recomposition. It
 * then sends vm.requestSwap, and SummaryLine renders each side of the resulting swap.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.DurationFormat
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.launch

// ── Shift detail ─────────────────────────────────────────────────────────────
@Composable
fun ShiftDetailSheet(
    vm: EmployeeViewModel,
    earnings: EarningsViewModel,
    state: ClockState,
    shiftID: String,
    onClose: () -> Unit,
) {
    // Both the State object and its delegated value are kept: ShiftDetailSheetContent receives
    // esState itself, while this function reads the toast and error through s.
    val esState = vm.state.collectAsState()
    val s by esState
    val english = state.isEnglish
    val scope = rememberCoroutineScope()
    // These holders are passed as objects rather than values, so the content can read and write
    // them. They survive recomposition and start fresh each time the sheet enters composition.
    val conflicts = remember { mutableStateOf<List<ScheduleConflict>>(emptyList()) }
    val checkedConflicts = remember { mutableStateOf(false) }
    val checkFailed = remember { mutableStateOf(false) }
    val showSwapState = remember { mutableStateOf(false) }
    val confirmGiveBackState = remember { mutableStateOf(false) }
    val selectedRole = remember { mutableStateOf<String?>(null) }
    val showSwap by showSwapState
    var confirmGiveBack by confirmGiveBackState

    // The shift is looked up on every recomposition. If it disappears from the view model, shift
    // becomes null, the effect key changes and the dialogs below stop showing.
    val shift = vm.shift(shiftID)
    val cal = vm.cal

    // Fills the overlap state for the body below. A null result from conflictsPreview means
    // the check failed. An empty list means it succeeded and found no overlaps.
    suspend fun refreshConflicts() {
        // With no shift, checkedConflicts stays false, since there is nothing to check.
        if (shift == null) return
        val isMine = shift.isAssigned(vm.me)
        // The user's own shifts and any shift that is not PUBLISHED skip the preview. They are
        // marked as checked with the conflicts list untouched, so the body never waits on them.
        if (isMine || shift.status != ShiftStatus.PUBLISHED) {
            checkedConflicts.value = true
            return
        }
        // Both flags are reset before the suspend call, so a rerun shows the check as pending
        // instead of a stale failure. The previous conflicts list stays visible until the new
        // result arrives.
        checkedConflicts.value = false
        checkFailed.value = false
        val result = vm.conflictsPreview(shift)
        // For example, a null result gives an empty list with checkFailed true, while emptyList()
        // gives an empty list with checkFailed false.
        conflicts.value = result.orEmpty()
        checkFailed.value = result == null
        checkedConflicts.value = true
    }

    // Keyed on the shift id, so the check runs once when the sheet opens.
    LaunchedEffect(shift?.id) { refreshConflicts() }

    // The content is built from the shift and all shared holders, then invoked with itself as
    // receiver inside the sheet's Column. It is the part that flips showSwapState and
    // confirmGiveBackState.
    BizSheet(title = state.s("פרטי משמרת", "Shift Details"), onClose = onClose) {
        Column { with(ShiftDetailSheetContent(shift, state, vm, cal, english, scope, onClose, esState, earnings,
            showSwapState, confirmGiveBackState, selectedRole, conflicts, checkedConflicts, checkFailed)) { invoke() } }
    }

    // Toast overlay at the top safe area.
    s.toast?.let { msg ->
        Box(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 60.dp), contentAlignment = Alignment.TopCenter) {
            // The toast is placed below the status bar with a 60 dp top offset. It shows for as
            // long as s.toast is non-null.
            BizToastView(msg)
        }
    }

    // The dialog shows only while the flag is set and the shift still exists. Confirming launches
    // returnShiftAction in this sheet's scope, and its completion callback closes the whole sheet.
    // Dismissing only clears the flag.
    if (confirmGiveBack && shift != null) {
        BizConfirm(
            title = state.s("להחזיר את המשמרת?", "Give this shift back?"),
            message = state.s("המנהל יקבל התראה ויחליט אם לשבץ מישהו אחר או לפתוח אותה לכולם. עד שהוא מחליט, המשמרת עדיין שלך.",
                "The manager is notified and decides whether to give it to someone or open it to everyone. Until then it's still yours."),
            confirmLabel = state.s("החזר משמרת", "Give it back"),
            onConfirm = {
                scope.launch(block = returnShiftAction(vm, shift) { onClose() })
            },
            onDismiss = { confirmGiveBack = false },
        )
    }
    // Only the id is passed, so the swap sheet does its own lookup and ownership check. Its close
    // callback clears the flag and returns to the detail view.
    if (showSwap && shift != null) {
        SwapRequestSheet(vm, state, shift.id) { showSwapState.value = false }
    }

    // This alert is held back while the swap sheet is open, because that sheet shows its own
    // BizErrorAlert for the same es.error and vm.clearError. Without this, two alerts would show
    // for one error.
    if (!showSwap) {
        BizErrorAlert(s.error) { vm.clearError() }
    }
}

/**
 * Shows a tinted icon beside a message in a card. The swap sheet uses it for the states that stop
 * a swap: cancelled, already started and already requested.
 */
@Composable
fun InfoCard(icon: ImageVector, color: Color, text: String) {
    BizCard {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The icon is decorative, with a null content description, so accessibility services
            // read only the text beside it.
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
            Text(text, color = Palette.ivory.copy(alpha = 0.8f), fontSize = 14.sp)
        }
    }
}

// ── Swap request sheet ───────────────────────────────────────────────────────
@Composable
fun SwapRequestSheet(vm: EmployeeViewModel, state: ClockState, shiftID: String, onClose: () -> Unit) {
    // Collected so that es.isBusy and es.error recompose the sheet when the view model state
    // changes.
    val es by vm.state.collectAsState()
    val english = state.isEnglish
    val scope = rememberCoroutineScope()
    // These two ids are the only selection state. The candidate list, target, exchangeable shifts
    // and exchange shift are all derived from them below, on every recomposition.
    var targetID by remember { mutableStateOf<String?>(null) }
    var exchangeShiftID by remember { mutableStateOf<String?>(null) }

    val shift = vm.shift(shiftID)
    val candidates = shift?.let { vm.swapCandidates(it) }.orEmpty()
    // If the chosen member leaves the candidate list, target becomes null even though targetID is
    // kept. For example, with targetID "u1" and no candidate "u1", the send button is disabled and
    // the exchange section is hidden.
    val target = candidates.firstOrNull { it.userRecordID == targetID }
    val exchangeable = target?.let { vm.exchangeableShifts(it.userRecordID) }.orEmpty()
    // The exchange shift resolves only while it is still among the current target's exchangeable
    // shifts. Otherwise it is null and the request carries no exchange.
    val exchangeShift = exchangeable.firstOrNull { it.id == exchangeShiftID }
    // A pending swap request for this same shift blocks a second one. A request must be pending, a
    // swap, and have a matching shiftID to count.
    val alreadyRequested = vm.myRequests.any { it.isPending && it.isSwap && it.shiftID == shiftID }

    BizSheet(title = state.s("החלפת משמרת", "Swap Shift"), onClose = onClose) {
        // A missing shift, or one no longer assigned to the user, ends the sheet content early.
        // The picker and send button are never composed, but the error alert at the bottom still
        // runs.
        if (shift == null || !shift.isAssigned(vm.me)) {
            BizEmptyState(Icons.Default.SwapHoriz, state.s("המשמרת לא נמצאה", "Shift not found"),
                state.s("ייתכן שהמשמרת בוטלה או שכבר אינה שלך.", "The shift may have been cancelled or is no longer yours."))
            return@BizSheet
        }
        Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
            // Your shift.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(state.s("המשמרת שלך", "Your shift"))
                ShiftCard(shift, vm.business, { vm.name(it) }, vm.me, vm.myRoles, true)
            }

            // The checks run in this order: cancelled, started, already requested. The first match
            // shows its card and returns from the Column, which hides the picker, the summary and
            // the send button.
            if (shift.isCancelled) {
                InfoCard(Icons.Default.Close, Palette.red,
                    state.s("המשמרת בוטלה על ידי המנהל, אין מה להחליף.", "The manager cancelled this shift — nothing to swap."))
                return@Column
            }
            if (shift.hasStarted) {
                InfoCard(Icons.Default.Warning, Palette.red,
                    state.s("המשמרת כבר התחילה, לא ניתן להחליף אותה יותר.", "The shift has already started and can no longer be swapped."))
                return@Column
            }
            if (alreadyRequested) {
                InfoCard(Icons.Default.HourglassEmpty, Palette.gold,
                    state.s("כבר שלחת בקשת החלפה למשמרת הזו. אפשר לעקוב אחריה או לבטל אותה בלשונית הבקשות.",
                        "You already sent a swap request for this shift. Track or cancel it in the Requests tab."))
                return@Column
            }

            // Swap target selection.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(state.s("מי ייקח את המשמרת?", "Who takes the shift?"),
                    state.s("עמיתים עם התפקיד שלך שלא משובצים במשמרת הזו", "Co-workers with your role who aren't on this shift"))
                // With no candidates, the empty state shows and the forEach below draws nothing.
                // Target then stays null, so sending stays disabled.
                if (candidates.isEmpty()) {
                    BizEmptyState(Icons.Default.Block, state.s("אין עמיתים מתאימים", "No suitable co-workers"),
                        state.s("אין בצוות מישהו עם התפקיד שלך שפנוי למשמרת הזו. אפשר לבקש ביטול מהמנהל במקום.",
                            "Nobody on the team with your role is free for this shift. You can ask the manager to drop it instead."))
                }
                candidates.forEach { member ->
                    val selected = member.userRecordID == targetID
                    // This count is computed for each member on each recomposition, separately
                    // from the exchangeable list for the selected target. The number shown on each
                    // card tells the user how many of that member's shifts could be taken in
                    // exchange.
                    val canOffer = vm.exchangeableShifts(member.userRecordID).size
                    BizCard(highlight = selected,
                        modifier = Modifier.clickable {
                            // Tapping the selected card again deselects it. Any tap also clears
                            // the exchange choice, because an exchange shift belongs to the
                            // previous target.
                            targetID = if (selected) null else member.userRecordID
                            exchangeShiftID = null
                        },
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.size(40.dp).background(Palette.line, Shapes().extraLarge),
                                contentAlignment = Alignment.Center) {
                                // Initials are drawn in a 40 dp badge in place of a photo.
                                Text(BizUI.initials(member.displayName), color = Palette.ivory, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Text(member.displayName, color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text(member.assignedRoles.joinToString(" • "),
                                    color = Palette.soft(0.4f), fontSize = 11.sp)
                                Text(state.s("$canOffer משמרות להחלפה", "$canOffer shifts to swap in"),
                                    color = Palette.ok, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            // Optional shift taken in exchange from the chosen co-worker.
            target?.let { tg ->
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This section appears only once a target resolves. Its options are keyed to
                    // that target's shifts.
                    BizSectionHeader(state.s("משמרת בתמורה", "Shift in exchange"),
                        state.s("אופציונלי — משמרת של ${tg.displayName} שתיקח במקום", "Optional — a shift of ${tg.displayName} you'd take instead"))
                    // The "no exchange" card is the default choice and is highlighted whenever
                    // exchangeShiftID is null. Tapping it clears any picked exchange shift.
                    BizCard(highlight = exchangeShiftID == null,
                        modifier = Modifier.clickable { exchangeShiftID = null },
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.Block, contentDescription = null, tint = Palette.soft(0.6f), modifier = Modifier.size(16.dp))
                            Text(state.s("אין תמורה: הלוח של ${tg.displayName} יתפנה",
                                "No exchange — ${tg.displayName}'s schedule opens up"),
                                color = Palette.ivory, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            if (exchangeShiftID == null) {
                                Icon(Icons.Default.Check, contentDescription = null, tint = Palette.gold, modifier = Modifier.size(16.dp))
                            }
                        }
                    }
                    // A note explains that no exchange is possible, but the "no exchange" card
                    // above stays selectable.
                    if (exchangeable.isEmpty()) {
                        Text(state.s("ל-${tg.displayName} אין השבוע משמרות שאפשר לקחת בתמורה.",
                            "${tg.displayName} has no shifts this week that you could take in exchange."),
                            color = Palette.soft(0.45f), fontSize = 12.sp)
                    }
                    exchangeable.forEach { offer ->
                        val picked = offer.id == exchangeShiftID
                        // Only the picked offer gets a 1.5 dp gold border, rounded to match
                        // BizUI.corner. All others get a zero-width transparent border.
                        Box(modifier = Modifier.border(if (picked) 1.5.dp else 0.dp,
                            if (picked) Palette.gold else Color.Transparent, RoundedCornerShape(BizUI.corner.dp)),
                            contentAlignment = Alignment.TopStart) {
                            ShiftCard(offer, vm.business, { vm.name(it) }, showsStatusBadge = true,
                                onClick = { exchangeShiftID = if (picked) null else offer.id }) {
                                if (picked) {
                                    Icon(Icons.Default.Check, contentDescription = null, tint = Palette.gold, modifier = Modifier.size(16.dp))
                                }
                            }
                        }
                    }
                }
                // Resulting swap summary.
                BizCard(highlight = true) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        BizSectionHeader(state.s("מה יקרה בדיוק", "What will happen"))
                        // The first line always shows the target receiving the user's shift. The
                        // second appears only when an exchange shift resolves, and shows the user
                        // receiving it.
                        SummaryLine(vm, state, tg.displayName, shift)
                        exchangeShift?.let { SummaryLine(vm, state, null, it) }
                    }
                }
            }

            // The button is enabled only while a target resolves, and shows a busy state from
            // es.isBusy.
            BizPrimaryButton(
                state.s("שלח בקשת החלפה", "Send swap request"),
                Icons.Default.Send,
                busy = es.isBusy,
                enabled = target != null,
            ) {
                // The null check is repeated because the click lambda runs later. requestSwap's
                // Boolean result decides whether to close: on false, the sheet stays open with the
                // selection intact.
                if (target != null) scope.launch { if (vm.requestSwap(shift, target, exchangeShift)) onClose() }
            }
            Text(state.s(
                "העמית/ה מאשר/ת קודם, ואז המנהל מאשר את ההחלפה סופית. עד אז המשמרת נשארת שלך.",
                "Your co-worker accepts first, then the manager gives final approval. Until then the shift stays yours."),
                color = Palette.soft(0.45f), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 4.dp))
        }
    }

    // Placed outside BizSheet, so errors still surface after the early return for a missing shift.
    BizErrorAlert(es.error) { vm.clearError() }
}

/**
 * Renders one side of the swap summary: who receives the shift, then its day, time range and
 * planned hours. A null who means the current user receives it.
 */
@Composable
private fun SummaryLine(vm: EmployeeViewModel, state: ClockState, who: String?, shift: Shift) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(state.s(if (who != null) "$who מקבל/ת:" else "אתה מקבל:", if (who != null) "$who gets:" else "You get:"),
            color = Palette.ivory.copy(alpha = 0.55f), fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The day label and the time range both come from vm.cal, using the shift's dayKey and
            // its start and end times.
            Text(vm.cal.dayLabel(shift.dayKey, state.isEnglish), color = Palette.ivory, fontSize = 14.sp)
            LTRText(vm.cal.timeRangeString(shift.startTime, shift.endTime), size = 14,
                weight = FontWeight.SemiBold, color = Palette.goldSoft)
            // Planned hours are formatted by DurationFormat with the same language flag as the
            // labels above.
            Text(DurationFormat.hours(shift.plannedHours, state.isEnglish),
                color = Palette.soft(0.45f), fontSize = 12.sp)
        }
    }
}
