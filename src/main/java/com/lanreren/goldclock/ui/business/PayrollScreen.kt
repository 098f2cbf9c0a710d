/*
 * Builds one month's payroll view. The month shown is remembered state, and each change of it asks
 * the model to load that month's sessions. The pay lines are derived from sessions, people, stored
 * pay settings and the month's interval. PayrollStore.revision is read so that wage or overtime
 * changes derive the lines again. Tapping a line sets the selected user, which opens a person
 * sheet where the wage is edited and saved through save. The overtime sheet writes back through
 * PayrollStore.update, and writeCSV turns the lines into a cache file for export.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.OvertimeRules
import com.lanreren.goldclock.business.model.PayBasis
import com.lanreren.goldclock.business.model.PayLine
import com.lanreren.goldclock.business.model.PayrollCalculator
import com.lanreren.goldclock.business.service.PayrollStore
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import java.io.File
import java.time.Instant

/**
 * Pay for one month from the clock: a line per person (hours, overtime, pay), CSV export, the
 * overtime rules and, per person, the day breakdown and the hourly wage.
 */
@Composable
fun PayrollScreen(model: ManagerViewModel, state: ClockState, onBack: () -> Unit) {
    val ms = model.state.collectAsState().value
    val revision = PayrollStore.revision.collectAsState().value
    val en = state.isEnglish
    val context = LocalContext.current
    // Holds any instant inside the shown month. The arrows move it with addingMonths, and
    // monthInterval turns it into the month's range.
    val month = remember { mutableStateOf(Instant.now()) }
    val selected = remember { mutableStateOf<String?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    // Runs again for each new month value, so the sessions in the model follow the arrows.
    LaunchedEffect(month.value) { model.loadMonth(month.value) }
    // Staff come first, then anyone with a session, with duplicates removed. For example, staff a,
    // b and sessions from b and c give a, b, c. Someone who has sessions but is not in staff still
    // gets a line.
    val people = (model.staff.map { it.userRecordID } + ms.sessions.map { it.userRecordID }).distinct()
    // revision is only a key. Without it, a saved wage or overtime change would not recompute the
    // lines, because settings are read inside the block.
    val lines = remember(ms.sessions, revision, month.value, people) {
        PayrollCalculator.fromClock(ms.sessions, people, PayrollStore.settings(model.businessID), model.cal, model.cal.monthInterval(month.value))
    }
    val label = model.cal.monthLabel(month.value, en)
    BizScreen(state.s("שכר ושעות", "Payroll"), onBack = onBack, trailing = {
        Row { with(PayrollScreenActions(context, model, state, lines, label, showSettings)) { Actions() } }
    }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null, Modifier.size(28.dp).clickable { month.value = model.cal.addingMonths(-1, month.value) }, tint = Palette.gold)
            Text(label, Modifier.weight(1f), color = Palette.ivory, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(28.dp).clickable { month.value = model.cal.addingMonths(1, month.value) }, tint = Palette.gold)
        }
        BizCard(padding = 4) {
            if (lines.isEmpty()) with(PayrollEmptyStaffContent(state)) { invoke() }
            else with(PayrollLinesContent(lines, model, selected, state, en)) { invoke() }
        }
    }
    // The sheet opens even when the person has no line this month. line is then null, and the
    // sheet shows its empty content.
    selected.value?.let { uid -> PayrollPersonSheet(model, state, uid, lines.firstOrNull { it.userID == uid }) { selected.value = null } }
    if (showSettings.value) BizSheet(state.s("שעות נוספות", "Overtime"), { showSettings.value = false }) {
        // update gives the stored settings. The lambda replaces their overtime rules with the
        // result of applying the sheet's change to the current ones.
        with(PayrollSettingsColumnContent(state, PayrollStore.settings(model.businessID).overtime, en, model) { vm, change ->
            PayrollStore.update(vm.businessID) { it.overtime = change(it.overtime) }
        }) { Content() }
    }
}

/** One person's month: the wage they are paid and the hours of each day. */
@Composable
private fun PayrollPersonSheet(model: ManagerViewModel, state: ClockState, userID: String, line: PayLine?, onClose: () -> Unit) {
    // Read on every composition, but the states below are keyed on userID, so they are seeded from
    // it only once per person.
    val current = PayrollStore.settings(model.businessID).wage(userID)
    val loadedWage = remember(userID) { mutableStateOf<Double?>(current) }
    val wageText = remember(userID) { mutableStateOf(current?.let { WageField.text(it) } ?: "") }
    val wageStart = remember(userID) { mutableStateOf<WageStart?>(WageStart.TODAY) }
    // Compares the parsed text with the last loaded or saved wage. Typing "30" against a stored
    // 30.0 counts as unchanged, while "35" counts as changed.
    val wageChanged = wageText.value.toDoubleOrNull() != loadedWage.value
    BizSheet(model.name(userID), onClose) {
        PayrollPersonSheetContent(state, wageChanged, model, userID, wageText, loadedWage, wageStart)
        if (line == null || line.days.isEmpty()) PayrollPersonSheetEmptyContent(state, PayBasis.CLOCK)
        else BizCard(padding = 4) { with(PayrollPersonSheetBizCard(line, state, model, state.isEnglish)) { BizCard() } }
    }
}

internal fun selectPayrollMember(selected: MutableState<String?>, userID: String) { selected.value = userID }

/**
 * Rounds to whole units with grouping from the default locale. For example, 1234.5 becomes the
 * symbol followed by "1,235" in an English locale.
 */
internal fun payrollMoney(state: ClockState, amount: Double): String = state.symbol + "%,.0f".format(amount)

/** The month's lines as a CSV file in the cache, or null when it can't be written. */
internal fun writeCSV(context: Context, model: ManagerViewModel, state: ClockState, lines: List<PayLine>, label: String): File? = try {
    val names = lines.associate { it.userID to model.name(it.userID) }
    // mkdirs creates the reports folder when it is missing. Spaces in the label become dashes, so
    // a label "A B" gives payroll-A-B.csv. writeText replaces any earlier file with that name.
    File(File(context.cacheDir, "reports").apply { mkdirs() }, "payroll-${label.replace(' ', '-')}.csv").apply {
        writeText(PayrollCalculator.csv(lines, names, model.cal, state.isEnglish))
    }
} catch (e: Exception) { null }

/** Stores the typed wage from the chosen start; an empty field removes it. */
internal fun save(userID: String, vm: ManagerViewModel, wageText: MutableState<String>, loadedWage: MutableState<Double?>, wageStart: MutableState<WageStart?>) {
    // Empty or non-numeric text parses to null, and that null is passed straight to setWage.
    val wage = wageText.value.toDoubleOrNull()
    // A missing start falls back to TODAY. The day key is computed in the calendar's zone, so the
    // start day matches the business calendar.
    PayrollStore.setWage(wage, userID, vm.businessID, (wageStart.value ?: WageStart.TODAY).dayKey(zone = vm.cal.zone))
    // Updating loadedWage makes wageChanged false again after the save.
    loadedWage.value = wage
}
