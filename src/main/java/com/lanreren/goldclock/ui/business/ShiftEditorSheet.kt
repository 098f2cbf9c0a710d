/*
 * Lets a manager create a new shift or edit an existing one. The sheet seeds local state from the
 * given Shift, or from defaults when there is none. On every recomposition it derives validation,
 * the overnight flag, net minutes and an instant interval from that state. The primary button
 * calls the view model's create or update in a coroutine and closes the sheet only when that call
 * returns true. The time, break and headcount helpers take values and report changes through
 * callbacks, while ShiftEditorRules supplies validation, durations, time strings and per-role
 * coverage.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftDaypart
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.appChip

import java.time.Instant
import java.util.Locale

import kotlin.math.max

import kotlinx.coroutines.launch

/**
 * A null shift means creation mode. initialDayKey only matters when there is no shift, and onClose
 * runs after a successful save as well as from the sheet's own dismissal.
 */
@Composable
fun ShiftEditorSheet(vm: ManagerViewModel, state: ClockState, shift: Shift?, initialDayKey: String?, onClose: () -> Unit) {
    // The collected manager state drives recomposition for the week start, selected day, busy flag
    // and error alert.
    val ms by vm.state.collectAsState()
    val en = state.isEnglish
    val cal = vm.cal
    val scope = rememberCoroutineScope()
    val roles = vm.business.roles
    // The shown week's day keys feed both the day chips and the fallback for the initial day.
    val week = cal.dayKeys(ms.weekStart)
    // Today's key is recomputed from the clock on every recomposition, so the today highlight can
    // move while the sheet stays open.
    val todayKey = cal.dayKey(Instant.now())

    // The initial day is the shift's own day, then initialDayKey, then the manager's selected day,
    // then today if it falls in the shown week, then the week's first day, then today. remember
    // has no keys, so later changes to these inputs never reset the pick.
    var dayKey by remember {
        mutableStateOf(
            shift?.dayKey ?: initialDayKey ?: ms.selectedDayKey
                ?: if (todayKey in week) todayKey else week.firstOrNull() ?: todayKey
        )
    }
    // Times are minutes after midnight. A new shift starts at 9*60 = 540 (09:00) and ends at 17*60
    // = 1020 (17:00).
    var startMinute by remember { mutableStateOf(if (shift != null) cal.minuteOfDay(shift.startTime) else 9 * 60) }
    var endMinute by remember { mutableStateOf(if (shift != null) cal.minuteOfDay(shift.endTime) else 17 * 60) }
    // A negative stored or default break is clamped to 0 before the picker sees it.
    var breakMinutes by remember { mutableStateOf(max(0, shift?.breakMinutes ?: vm.business.defaultBreakMinutes)) }
    var note by remember { mutableStateOf(shift?.note ?: "") }
    var label by remember { mutableStateOf(shift?.customLabel ?: "") }
    // Counts are keyed by role name, and negative saved counts become 0. If a role appears twice
    // in the saved requirements, associate keeps the last entry.
    var counts by remember {
        mutableStateOf<Map<String, Int>>(shift?.requirements?.associate { it.role to max(0, it.count) } ?: emptyMap())
    }

    val isEditing = shift != null

    // The shift's original day and the picked day stay selectable even outside the shown week.
    val dayKeys = buildList {
        // An existing shift's own day is prepended when it lies outside the shown week, so it can
        // still be re-selected after the user picks another day.
        if (shift != null && shift.dayKey !in week) add(shift.dayKey)
        // The picked day is added only when it is in neither the week nor the shift's own day, so
        // no chip appears twice. For example, initialDayKey from another week yields a chip list
        // of that day followed by the seven week days.
        if (dayKey !in week && dayKey != shift?.dayKey) add(dayKey)
        addAll(week)
    }

    // Requirements follow the order of the business's roles list. A count stored under a name
    // missing from that list is silently dropped, and roles at 0 are omitted.
    val requirements = roles.mapNotNull { role ->
        val count = counts[role] ?: 0
        if (count > 0) RoleRequirement(role, count) else null
    }

    // A null result means the form is valid. It gates the save button and is passed to the summary
    // card.
    val validation = ShiftEditorRules.validationMessage(startMinute, endMinute, breakMinutes, requirements, roles, en)
    // Equal start and end also count as overnight. For example, 540 to 540 shows the next-day
    // notice rather than a zero-length shift.
    val isOvernight = endMinute <= startMinute
    // Net minutes come from the rules object, which receives the break so the summary shows time
    // net of it.
    val netMinutes = ShiftEditorRules.netMinutes(startMinute, endMinute, breakMinutes)
    // The calendar turns the day and minute pair into two instants. A null interval blocks saving
    // at the button.
    val interval = cal.interval(dayKey, startMinute, endMinute)
    // This is true only when the interval's second instant is already before now, and false when
    // the interval is null.
    val isInPast = interval?.second?.isBefore(Instant.now()) ?: false

    // An empty label falls back to the daypart derived from the start time.
    val autoPart = ShiftDaypart.of(startMinute)
    val cleanLabel = Shift.cleanLabel(label)
    // A typed label selects a chip if it equals a daypart's non-English title exactly, or its
    // English title ignoring case under Locale.ROOT. Any other text yields null, so no chip is
    // highlighted.
    val selectedPart = if (cleanLabel.isEmpty()) autoPart
    else ShiftDaypart.entries.firstOrNull {
        it.title(false) == cleanLabel || it.title(true).lowercase(Locale.ROOT) == cleanLabel.lowercase(Locale.ROOT)
    }

    // The sheet title and, further down, the button text both switch on isEditing.
    BizSheet(if (isEditing) state.s("עריכת משמרת", "Edit Shift") else state.s("משמרת חדשה", "New Shift"), onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(state.s("יום", "DAY"), cal.dayLabel(dayKey, en))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Background priority is selected first, then today, then plain. The gold
                    // border marks today only while today is not the selected chip.
                    dayKeys.forEach { key ->
                        val selected = key == dayKey
                        val date = cal.date(key)
                        // The dot under a day appears only when the view model reports at least
                        // one shift for that key.
                        val shiftCount = vm.shiftCounts[key] ?: 0
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    when {
                                        selected -> Palette.gold
                                        key == todayKey -> Palette.gold.copy(alpha = 0.12f)
                                        else -> Palette.fill(0.05f)
                                    },
                                )
                                .border(1.dp, if (key == todayKey && !selected) Palette.gold.copy(alpha = 0.4f) else Color.Transparent, RoundedCornerShape(12.dp))
                                .clickable { dayKey = key }
                                .padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(date?.let { cal.weekdayName(it, en, true) } ?: "", fontSize = 10.sp, color = if (selected) Palette.ink else Palette.ivory.copy(alpha = 0.55f), fontWeight = FontWeight.Medium, maxLines = 1)
                            // Only the first two characters of the short date are shown, and "?"
                            // appears when the key cannot be parsed into a date.
                            LTRText(date?.let { cal.shortDate(it).take(2) } ?: "?", 15, FontWeight.SemiBold, if (selected) Palette.ink else if (key == todayKey) Palette.gold else Palette.ivory)
                            Box(
                                Modifier
                                    .size(5.dp)
                                    .background(
                                        if (shiftCount <= 0) Color.Transparent else if (selected) Palette.ink.copy(alpha = 0.5f) else Palette.soft(0.3f),
                                        CircleShape,
                                    )
                            )
                        }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(
                    state.s("שעות", "HOURS"),
                    state.s("שעת סיום מוקדמת משעת ההתחלה = המשמרת נגמרת למחרת", "An end time before the start means the shift ends the next day"),
                )
                // The time row writes straight into this sheet's state, so validation and the
                // interval update on the next recomposition.
                ShiftEditorTimeRow(
                    startMinute,
                    endMinute,
                    { startMinute = it },
                    { endMinute = it },
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(
                    state.s("שם המשמרת", "SHIFT NAME"),
                    state.s("כך העובדים יראו אותה בלוח השבועי", "How employees see it on the week board"),
                )
                // Tapping the daypart that matches the start time clears the custom label.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ShiftDaypart.entries.forEach { part ->
                        val selected = selectedPart == part
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (selected) Palette.gold else Palette.fill(0.06f))
                                .clickable { label = if (part == autoPart) "" else part.title(en) }
                                .padding(vertical = 9.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Icon(
                                part.icon(),
                                null,
                                Modifier.size(16.dp),
                                if (selected) Palette.ink else Palette.ivory.copy(alpha = 0.8f),
                            )
                            Text(
                                part.title(en),
                                color = if (selected) Palette.ink else Palette.ivory.copy(alpha = 0.8f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                            )
                        }
                    }
                }
                PlainField(
                    value = label,
                    onValueChange = { label = it.take(Shift.maxLabelLength) },
                    placeholder = state.s("או שם אחר, למשל: סגירה", "Or another name, e.g. Closing"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Palette.fill(0.05f), RoundedCornerShape(12.dp))
                        .border(1.dp, Palette.fill(0.12f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(state.s("הפסקה", "BREAK"), state.s("לא נספרת בשעות העבודה", "Not counted as working time"))
                // The business default is passed separately so the picker can offer and mark it
                // even when the current break differs.
                ShiftEditorBreakPicker(
                    breakMinutes,
                    vm.business.defaultBreakMinutes,
                    { breakMinutes = it },
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                BizSectionHeader(
                    state.s("כמה עובדים צריך?", "HEADCOUNT"),
                    state.s("לפי תפקיד. תפקיד עם 0 לא נדרש במשמרת.", "Per role. A role at 0 is not needed on this shift."),
                )
                // With no roles defined, no stepper rows exist and requirements stays empty.
                if (roles.isEmpty()) {
                    BizCard {
                        Text(
                            state.s("פתח תחילה תפקידים בעמוד עובדים.", "Create roles on the Staff page first."),
                            color = Palette.danger,
                            fontSize = 13.sp,
                        )
                    }
                } else {
                    BizCard(padding = 6) {
                        roles.forEachIndexed { index, role ->
                            if (index > 0) BizRowDivider()
                            // The sublabel reads the saved shift, not the edited counts. With 3
                            // cooks saved and 2 assigned it shows "2/3", even after the stepper
                            // moves to 5.
                            BizStepperRow(
                                label = role,
                                value = counts[role] ?: 0,
                                range = 0..100,
                                onChange = { counts = counts + (role to it) },
                                sublabel = shift?.let { existingShift ->
                                    val original = existingShift.requirements.firstOrNull { it.role == role }?.count ?: 0
                                    val assigned = existingShift.assignments.count { it.role == role }
                                    "$assigned/$original"
                                },
                            )
                        }
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                BizSectionHeader(state.s("הערה", "NOTE"), state.s("אופציונלי — יוצג לעובדים", "Optional — shown to employees"))
                PlainField(
                    value = note,
                    onValueChange = { note = it.take(200) },
                    placeholder = state.s("למשל: אירוע פרטי, להגיע 10 דק' לפני", "e.g. private event, arrive 10 min early"),
                    modifier = Modifier.fillMaxWidth().appChip(BizUI.corner).padding(14.dp),
                    singleLine = false,
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    LTRText("${note.length}/200", 11, color = Palette.soft(0.35f))
                }
            }

            BizCard(validation == null) {
                Column {
                    // The total sums the edited, non-zero counts.
                    val reqTotal = requirements.sumOf { it.count }
                    // Assigned people are counted against the saved shift's requirement roles, so
                    // an assignment whose role is no longer required is left out.
                    val assignedNote = shift?.let { existing ->
                        val assigned = existing.assignments.count { it.role in existing.requirements.map { req -> req.role } }
                        " · ${state.s("$assigned משובצים", "$assigned assigned")}"
                    } ?: ""
                    Text(
                        state.s(
                            "$reqTotal עובדים נדרשים$assignedNote",
                            "$reqTotal staff needed$assignedNote",
                        ),
                        color = if (requirements.isEmpty()) Palette.soft(0.7f) else Palette.gold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )

                    if (shift != null && requirements.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        // Coverage compares the edited requirements with the saved assignments.
                        // Lines with missing at 0 or below get the check icon, and the rest get
                        // the clock icon in warning colour.
                        val coverage = ShiftEditorRules.roleCoverage(requirements, shift.assignments)
                        coverage.forEach { line ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    if (line.missing <= 0) Icons.Filled.CheckCircle else Icons.Filled.Schedule,
                                    null,
                                    Modifier.size(13.dp),
                                    if (line.missing <= 0) Palette.ok else Palette.warn,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    buildString {
                                        append(line.role); append("  ")
                                        append("${line.assigned}/${line.required}")
                                        if (line.missing > 0) {
                                            append(state.s("  · חסרים ${line.missing}", "  · missing ${line.missing}"))
                                        }
                                    },
                                    color = if (line.missing <= 0) Palette.soft(0.6f) else Palette.warn,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }

                    validation?.let {
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.ErrorOutline, null, Modifier.size(14.dp), Palette.warn)
                            Spacer(Modifier.width(6.dp))
                            Text(it, color = Palette.warn, fontSize = 12.sp)
                        }
                    }

                    // Only one of the two notices shows, and the past notice takes precedence over
                    // the overnight one.
                    if (isInPast) {
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Schedule, null, Modifier.size(14.dp), Palette.soft(0.45f))
                            Spacer(Modifier.width(6.dp))
                            Text(
                                if (shift != null) state.s("משמרת שהתחילה כבר, עריכה תשאיר אותו כתיעוד בלבד.", "This shift already started; editing records history.")
                                else state.s("התחלה בעבר. זה רק תיעוד, לא תזכורת.", "Starts in the past. This records history; no alert starts."),
                                color = Palette.soft(0.45f),
                                fontSize = 12.sp,
                            )
                        }
                    } else if (isOvernight) {
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.NightsStay, null, Modifier.size(14.dp), Palette.soft(0.45f))
                            Spacer(Modifier.width(6.dp))
                            Text(state.s("המשמרת עוברת לתוך יום המחרת.", "This shift runs into the next day."), color = Palette.soft(0.45f), fontSize = 12.sp)
                        }
                    }

                    // listOfNotNull drops any null entry, such as the weekday when the day key has
                    // no date. The name part falls back to the automatic daypart's title when the
                    // label is blank.
                    val detailParts = listOfNotNull(
                        cal.date(dayKey)?.let { cal.weekdayName(it, en, false) },
                        cleanLabel.takeIf { it.isNotEmpty() } ?: autoPart.title(en),
                        ShiftEditorRules.durationText(netMinutes),
                        ShiftEditorRules.timeString(startMinute),
                        ShiftEditorRules.timeString(endMinute),
                    )
                    if (detailParts.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(detailParts.joinToString(" · "), color = Palette.soft(0.48f), fontSize = 11.sp)
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                val primaryTitle = if (isEditing) state.s("שמור שינויים", "Save changes") else state.s("הוסף משמרת", "Add shift")
                val primaryIcon = if (isEditing) Icons.Filled.Check else Icons.Filled.Add
                // The button is enabled only when validation passes. The busy flag is passed
                // alongside so repeated taps during a save can be handled by the button.
                BizPrimaryButton(primaryTitle, primaryIcon, ms.isBusy, validation == null) {
                    // A null interval ends the tap with no message.
                    if (interval == null) return@BizPrimaryButton
                    scope.launch {
                        // Editing passes the original shift along with the new values, while
                        // creating sends only the new values. Both receive the cleaned label,
                        // which may be empty.
                        val result = if (shift != null) {
                            vm.updateShift(shift, interval.first, interval.second, breakMinutes, note, cleanLabel, requirements)
                        } else {
                            vm.createShift(interval.first, interval.second, breakMinutes, note, cleanLabel, requirements)
                        }
                        // The sheet stays open on a false result so the error alert below can show
                        // the view model's error.
                        if (result) onClose()
                    }
                }
                Text(
                    state.s("אפשר לשבץ עובדים אחרי השמירה, מתוך המשמרת בלוח.", "You can assign employees after saving, from the shift in the planner."),
                    modifier = Modifier.fillMaxWidth(),
                    color = Palette.soft(0.4f),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // The alert sits outside the sheet content and clears the view model's error when dismissed.
    BizErrorAlert(ms.error) { vm.clearError() }
}

/** Start and end of a shift as two times of day; an end before the start runs into the next day. */
@Composable
fun ShiftEditorTimeRow(startMinute: Int, endMinute: Int, onStartChanged: (Int) -> Unit, onEndChanged: (Int) -> Unit) {
    // The weighted spacer pushes the end label and field to the trailing edge, whatever the width
    // of the start field.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(s("התחלה", "Start"), color = Palette.soft(0.6f), fontSize = 13.sp)
        MinuteField(startMinute, onStartChanged, 17)
        Spacer(Modifier.weight(1f))
        Text(s("סיום", "End"), color = Palette.soft(0.6f), fontSize = 13.sp)
        MinuteField(endMinute, onEndChanged, 17)
    }
}

/** The break, one chip per offered length; the business default is marked. */
@Composable
fun ShiftEditorBreakPicker(breakMinutes: Int, defaultBreakMinutes: Int, onBreak: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        (ShiftEditorRules.breakOptions + defaultBreakMinutes).distinct().sorted().forEach { m ->
            Box(Modifier.clickable { onBreak(m) }) {
                // A zero break is labelled as none, a star marks the default, and a chip is
                // selected only when it equals the current break exactly.
                BizChip((if (m == 0) s("ללא", "None") else "$m'") + (if (m == defaultBreakMinutes) " ★" else ""), Palette.gold, m == breakMinutes)
            }
        }
    }
}

/** How many people one role needs, with a stepper; [assigned] shows who already holds it. */
@Composable
fun ShiftEditorHeadcountRow(role: String, roles: List<String>, count: Int, assigned: Int? = null, onCount: (Int) -> Unit) {
    // A stateless row: the caller holds the count and receives every change through onCount.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        RoleChip(role, roles, count > 0)
        Spacer(Modifier.weight(1f))
        // The assigned prefix is hidden when it is null or 0. Otherwise, with 2 assigned and a
        // count of 3, the row reads "2/" beside the stepper showing 3.
        if (assigned != null && assigned > 0) Text("$assigned/", color = Palette.soft(0.5f), fontSize = 12.sp)
        // Decrement does nothing at 0 and increment does nothing at ShiftEditorRules.maxHeadcount,
        // so onCount never receives a value outside that range.
        BizStepper(count.toString(), { if (count > 0) onCount(count - 1) }, { if (count < ShiftEditorRules.maxHeadcount) onCount(count + 1) })
    }
}
