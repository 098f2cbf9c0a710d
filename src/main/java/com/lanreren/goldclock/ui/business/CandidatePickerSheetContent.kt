/*
 * Renders the body of a sheet for filling a vacant role on a shift: a summary card for the shift,
 * one tappable row per candidate showing conflict status, a chip colour legend, and an optional
 * row for the signed-in manager. The per-member check results live in caller-owned MutableState
 * holders (the conflicts map, the loading and failed-check sets) that this code only reads. The
 * code writes only assigningID and overrideTarget. Tapping a row either assigns at once through
 * assign, which runs onPick in the supplied scope and closes the sheet on success, or hands the
 * member to the override flow through overrideTarget.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.ScheduleConflict
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.DurationFormat
import kotlinx.coroutines.launch
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope

/** Candidate-picker sheet body: the vacancy summary card followed by the
 *  candidate list (or an empty state when no-one qualifies). */
internal class CandidatePickerSheetContent(
    private val shift: Shift?,
    private val state: ClockState,
    private val candidates: List<BusinessMember>,
    private val role: String,
    private val ownerCandidate: BusinessMember?,
    private val vm: ManagerViewModel,
    private val en: Boolean,
    private val roles: List<String>,
    private val scope: CoroutineScope,
    private val onPick: suspend (BusinessMember) -> Boolean,
    private val onClose: () -> Unit,
    private val conflicts: MutableState<Map<String, List<ScheduleConflict>>>,
    private val loading: MutableState<Set<String>>,
    private val failedChecks: MutableState<Set<String>>,
    private val assigningID: MutableState<String?>,
    private val ms: State<ManagerState>,
    private val overrideTarget: MutableState<BusinessMember?>,
    private val ownerID: String
) {
    /**
     * Draws the whole sheet body on each recomposition, so a change in any of the observed states
     * (conflicts, loading, failedChecks, assigningID, ms) updates the rows in place.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(sheet: ColumnScope) {
        // With no shift there is nothing to describe or check against, so only the not-found empty
        // state is drawn and the early return skips the card, the rows and the manager's own row.
        val s = shift ?: run {
            BizEmptyState(Icons.Default.EventBusy, state.s("המשמרת לא נמצאה", "Shift not found"))
            return
        }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Vacancy summary card
            BizCard {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    RoleBadge(role, roles, badgeSize = 42, dim = 14, radius = 12)
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // First line of the card: the weekday and the time range, both taken from
                        // vm.cal using the shift's start and end times.
                        Text(
                            "${vm.cal.weekdayName(s.startTime, en)} · ${vm.cal.timeRangeString(s.startTime, s.endTime)}",
                            color = Palette.ivory,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // Second line: the planned hours, the role and the short date, joined with
                        // " · " separators.
                        Text(
                            DurationFormat.hours(s.plannedHours, en) + " · " + role + " · " + vm.cal.shortDate(s.startTime),
                            color = Palette.ivory.copy(alpha = 0.72f),
                            fontSize = 12.sp
                        )
                        // The name is trimmed, so a blank or whitespace-only location name hides
                        // the whole pin-and-name row instead of showing an empty label.
                        val locationName = vm.business.locationName.trim()
                        if (locationName.isNotEmpty()) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                Icon(RoomIcon, null, tint = Palette.ivory.copy(alpha = 0.55f), modifier = Modifier.size(10.dp))
                                Text(locationName, color = Palette.ivory.copy(alpha = 0.55f), fontSize = 11.sp)
                            }
                        }
                    }
                }
            }

            // A local composable, so each row reads the same captured shift and state holders. It
            // is reused for the manager's own row below, which therefore gets identical conflict,
            // loading and tap handling.
            @Composable
            fun candidateRow(member: BusinessMember) {
                val uid = member.userRecordID
                val nm = vm.name(uid)
                // A member with no entry in the map gets an empty list here. isLoading treats that
                // missing entry as still loading, so the row never shows "free" before a result
                // exists.
                val confs = conflicts.value[uid].orEmpty()
                // Comparing with true makes a missing availability record count as available. Only
                // an explicit isUnavailable(s) result marks the member.
                val unavailable = vm.availability(uid)?.isUnavailable(s) == true
                val isBlocked = confs.any { it.isBlocking }
                // A row counts as loading while its ID is in the loading set or while conflicts
                // holds no entry for it yet. Either one is enough to show the spinner and disable
                // taps.
                val isLoading = uid in loading.value || conflicts.value[uid] == null
                val checkFailed = uid in failedChecks.value
                // The row spinner shows only on the one row whose ID matches assigningID, and only
                // while the manager state reports busy. Other rows keep their normal icon even
                // though their taps are disabled.
                val busyHere = assigningID.value == uid && ms.value.isBusy
                BizCard(
                    modifier = Modifier
                        .clickable(enabled = !ms.value.isBusy && !isLoading) {
                            // Direct assignment needs all three: no conflicts, no unavailability
                            // mark and a check that did not fail. For example, a member whose only
                            // conflict is RestTooShort goes to overrideTarget instead of being
                            // assigned.
                            if (confs.isEmpty() && !unavailable && !checkFailed) {
                                // Clean slate — assign immediately.
                                assign(s, scope, assigningID, onPick, vm, role, onClose, member)
                            } else {
                                // Anything to judge (conflict, availability note,
                                // or an unverifiable check) routes through the
                                // override sheet.
                                overrideTarget.value = member
                            }
                        }
                ) {
                    Row(
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // The avatar turns red when any conflict is blocking. Otherwise it takes
                        // the colour of the role being filled.
                        MemberAvatar(nm, size = 40, color = if (isBlocked) Palette.red else BizUI.roleColor(role, roles))
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text(nm, color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                // Managers get a small gold badge next to their name.
                                if (member.isManager) Icon(Icons.Default.WorkspacePremium, null, tint = Palette.gold, modifier = Modifier.size(12.dp))
                            }
                            // Show the member's full role set so a candidate who also
                            // holds other roles doesn't look mismatched; skipped for
                            // the owner.
                            if (member.assignedRoles.size > 1 && member.userRecordID != ownerID) {
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    // Only the chip for the role being filled takes its role
                                    // colour. The member's other roles are drawn in muted ivory.
                                    member.assignedRoles.forEach { r ->
                                        BizChip(r, if (r == role) BizUI.roleColor(r, roles) else Palette.ivory.copy(alpha = 0.8f))
                                    }
                                }
                            }
                            when {
                                // The branch order matters. While loading, confs is empty, so
                                // without this first branch the row would fall through to "Free,
                                // no conflicts". A failed check is tested before the free branch
                                // for the same reason.
                                isLoading -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    CircularProgressIndicator(Modifier.size(12.dp), color = Palette.gold, strokeWidth = 2.dp)
                                    Text(state.s("בודק התנגשויות…", "Checking conflicts…"), color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp)
                                }
                                checkFailed -> {
                                    // The conflict check errored — fail closed: don't
                                    // claim the member is free, surface the amber
                                    // override gate instead.
                                    BizChip(
                                        state.s("לא ניתן לבדוק התנגשויות", "Couldn't check conflicts"),
                                        Palette.warn,
                                        icon = Icons.Default.WifiOff
                                    )
                                }
                                // "Free" needs both an empty conflict list and no unavailability
                                // mark. If only the mark is present, the row falls to the chip
                                // branch, where just the unavailable chip appears.
                                confs.isEmpty() && !unavailable -> {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                        Icon(Icons.Default.CheckCircle, null, tint = Palette.ok, modifier = Modifier.size(12.dp))
                                        Text(state.s("פנוי/ה, ללא התנגשויות", "Free, no conflicts"), color = Palette.ok, fontSize = 12.sp)
                                    }
                                }
                                else -> {
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // Worst first: red for blocking conflicts, amber
                                        // for soft warnings.
                                        if (confs.any { it is ScheduleConflict.Overlap || it is ScheduleConflict.SameDay }) {
                                            // Overlap and SameDay conflicts share this single red
                                            // chip, so a member with both still shows it once.
                                            BizChip(state.s("⚠ חפיפה במשמרת אחרת", "⚠ overlaps another shift"), Palette.red)
                                        }
                                        // Going over the weekly hours cap also shows in red,
                                        // matching the legend's red row.
                                        if (confs.any { it is ScheduleConflict.ExceedsWeeklyHours }) {
                                            BizChip(state.s("⚠ חתירה למכסת שעות שבועית", "⚠ would pass weekly hours cap"), Palette.red)
                                        }
                                        if (confs.any { it is ScheduleConflict.RestTooShort }) {
                                            // Short rest is only a soft warning, drawn in amber.
                                            BizChip(state.s("⚠ מנוחה קצרה", "⚠ short rest between shifts"), Palette.warn)
                                        }
                                        // This chip comes from an Unavailable conflict in the
                                        // checked list. It is separate from the availability flag
                                        // below, so both chips can appear together.
                                        if (confs.any { it is ScheduleConflict.Unavailable }) {
                                            BizChip(state.s("⚠ עזב/ה את העסק — המשמרת תיצור פתגם", "⚠ left the company — the shift becomes a pending claim"), Palette.warn)
                                        }
                                        if (unavailable) BizChip(state.s("⚠ העובד/ת סימן/ה שאינו/ה זמין/ה", "⚠ marked unavailable"), Palette.warn)
                                    }
                                }
                            }
                        }
                        // While this row's assignment is in flight, a spinner of the same size
                        // takes the place of the add icon.
                        if (busyHere) {
                            CircularProgressIndicator(Modifier.size(24.dp), color = Palette.gold, strokeWidth = 2.dp)
                        } else {
                            // The add icon is dimmed red for blocking conflicts and gold
                            // otherwise.
                            Icon(
                                Icons.Default.AddCircleOutline,
                                contentDescription = null,
                                tint = if (isBlocked) Palette.red.copy(alpha = 0.8f) else Palette.gold,
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }
                }
            }

            // An empty list shows the explanation instead of the header and legend. The manager's
            // own row below is outside this branch, so it can still appear.
            if (candidates.isEmpty()) {
                BizEmptyState(
                    Icons.Default.Block,
                    state.s("אין עובדים פנויים לתפקיד", "No one available for this role"),
                    message = state.s(
                        "כל העובדים עם התפקיד $role כבר משובצים למשמרת, או שאין עובדים מאושרים עם התפקיד הזה.",
                        "Everyone with the $role role is already on this shift, " +
                            "or no approved member has this role."
                    )
                )
            } else {
                // The header and the legend below appear only when at least one candidate row is
                // drawn.
                BizSectionHeader(
                    state.s("מועמדים", "CANDIDATES"),
                    state.s(
                        "הקש על שם כדי לשבץ. התנגשויות נבדקות אוטומטית.",
                        "Tap a name to assign. Conflicts are checked automatically."
                    )
                )
                // Rows follow the order of the candidates list as given. No sorting or filtering
                // happens here.
                candidates.forEach { candidateRow(it) }

                // Legend for the conflict chip colours.
                Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Legend entry for red chips: overlaps and weekly-hours breaches.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(modifier = Modifier.size(8.dp).background(Palette.red, CircleShape))
                        Text(
                            state.s(
                                "אדום — חפיפה או חריגה משעות שבועיות (עובדים לא יכולים להירשם בעצמם).",
                                "Red — overlap or weekly-hours limit (employees can't self-claim these)."
                            ),
                            color = Palette.ivory.copy(alpha = 0.5f),
                            fontSize = 12.sp
                        )
                    }
                    // Legend entry for amber chips: short rest and submitted constraints.
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(modifier = Modifier.size(8.dp).background(Palette.warn, CircleShape))
                        Text(
                            state.s(
                                "כתום — מנוחה קצרה או אילוץ שהעובד/ת הגיש/ה. אפשר לשבץ אחרי אישור.",
                                "Orange — short rest or a constraint the employee submitted. Assignable after confirmation."
                            ),
                            color = Palette.ivory.copy(alpha = 0.5f),
                            fontSize = 12.sp
                        )
                    }
                }
            }

            // "Me too" — the signed-in manager may fill a role they don't hold
            // themselves. Shown as one row below the roster (not mixed in), so it
            // reads as a deliberate personal action.
            ownerCandidate?.let { me ->
                Box(modifier = Modifier.padding(top = 6.dp)) {
                    // A separate header keeps the manager's own row visibly apart from the roster
                    // above.
                    BizSectionHeader(
                        state.s("גם אני", "ME TOO"),
                        state.s("כמנהל/ת אפשר לשבץ את עצמך בכל תפקיד", "As the manager you can take any role")
                    )
                }
                // The manager's row goes through the same candidateRow, so its conflicts and taps
                // behave exactly like any other candidate's. It is drawn slightly faded at 0.9
                // alpha.
                Box(modifier = Modifier.alpha(0.9f)) { candidateRow(me) }
            }
        }
    }
}

/** Assigns [member] through [onPick]; the sheet closes once that succeeds. */
private fun assign(
    shift: Shift, scope: CoroutineScope, assigningID: MutableState<String?>, onPick: suspend (BusinessMember) -> Boolean,
    vm: ManagerViewModel, role: String, onClose: () -> Unit, member: BusinessMember,
) {
    // assigningID is set before the coroutine starts, so the row can show its spinner as soon as
    // the manager state turns busy.
    assigningID.value = member.userRecordID
    // The work runs in the caller's scope, so it continues after this composition changes and
    // stops only when that scope is cancelled.
    scope.launch {
        // The sheet closes only when onPick reports success. On false it stays open, and
        // assigningID is cleared in both cases so the row's spinner stops.
        if (onPick(member)) onClose()
        assigningID.value = null
    }
}
