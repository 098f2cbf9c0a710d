/*
 * Lets the user manage work profiles in one sheet: pick the active profile, add one through an
 * inline form, delete one, or long-press a profile to open a separate edit screen. JobsScreen
 * copies the profiles into a local snapshot-state list and edits only that copy. close() hands the
 * list to the view model with saveProfiles, then keeps the settings wage equal to the active
 * profile's effective hourly wage. The add form and the edit screen validate the same way. A
 * monthly profile stores hourlyWage as salary divided by monthly hours, and HoursRow draws the two
 * hour fields for both screens.
 */
package com.lanreren.goldclock.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.pay.PersonalPay
import com.lanreren.goldclock.pay.plainNumber
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import androidx.compose.foundation.ExperimentalFoundationApi

/** Parse a decimal field, accepting a comma as separator — falls back to [fallback]. */
private fun num(s: String, fallback: Double): Double {
    // Commas are turned into dots before parsing, so "12,5" gives 12.5, while "1,234.5" becomes
    // "1.234.5", fails, and returns the fallback. An empty or non-numeric field also returns the
    // fallback. Text such as "NaN" or "Infinity" can parse to a non-finite value, which is why
    // callers also check isFinite.
    return s.replace(",", ".").toDoubleOrNull() ?: fallback
}

/**
 * The opt-in is needed for combinedClickable, which gives each profile row separate tap and
 * long-press actions.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun JobsScreen(vm: EarningsViewModel, state: ClockState, onClose: () -> Unit) {
    // Profile list, inline add form and edit screen, all in one modal
    // with internal navigation (list -> WorkProfileEdit -> back to list).
    val editable = remember { mutableStateListOf<StoredProfile>().apply { addAll(state.profiles) } }
    // Drives the row highlight inside this sheet only. Like editable, it is seeded once from state
    // when first remembered, so later changes to state do not reach these copies while the sheet
    // stays composed.
    var localActiveId by remember { mutableStateOf(state.activeProfileId) }

    var showAddForm by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    var newWageText by remember { mutableStateOf("") }
    var newMonthly by remember { mutableStateOf(false) }
    var newMonthlySalaryText by remember { mutableStateOf("") }
    // These default texts are the same strings that resetForm restores. If the text fails to
    // parse, the PersonalPay standard values are used instead.
    var newMonthlyHoursText by remember { mutableStateOf("182") }
    var newDailyHoursText by remember { mutableStateOf("8.4") }

    // null = list, non-null = WorkProfileEdit for that profile
    var profileToEdit by remember { mutableStateOf<StoredProfile?>(null) }

    // Set only by the LaunchedEffect below and cleared by the dialog's button or dismiss.
    var showTaxAlert by remember { mutableStateOf(false) }
    // Used only by the row tap, which launches close() instead of calling it directly.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // These values are recomputed from the field texts on every recomposition. An empty wage or
    // salary gives 0.0, which fails validation. An empty hours field falls back to the standard
    // hours and so still counts as valid.
    val newWage = num(newWageText, 0.0)
    val newSalary = num(newMonthlySalaryText, 0.0)
    val newMonthlyHours = num(newMonthlyHoursText, PersonalPay.standardMonthlyHours)
    val newDailyHours = num(newDailyHoursText, PersonalPay.standardDailyHours)
    // Both hours must be finite and strictly positive. For example, "0", "-3" or "NaN" in either
    // field fails, and this check keeps the salary / hours division in makeNew away from zero.
    val newHoursOK = newMonthlyHours.isFinite() && newMonthlyHours > 0.0 && newDailyHours.isFinite() && newDailyHours > 0.0
    // The trimmed name must not be empty, so "   " is invalid. Hourly mode looks only at the wage,
    // and monthly mode looks only at the salary and the hours, so text left in the hidden mode's
    // fields does not matter.
    val newValid = newName.trim().isNotEmpty() && (if (!newMonthly) newWage > 0.0 else newSalary > 0.0 && newHoursOK)

    // Clears every add-form field back to its initial value and hides the form.
    fun resetForm() {
        newName = ""; newWageText = ""; newMonthlySalaryText = ""
        newMonthlyHoursText = "182"; newDailyHoursText = "8.4"
        newMonthly = false; showAddForm = false
    }

    // Callers only reach this when newValid is true, so the monthly division has a positive
    // divisor. Example: salary 9100 over 182 monthly hours gives hourlyWage 50.0, and the salary
    // and both hour values are stored alongside it.
    fun makeNew(): StoredProfile {
        return if (!newMonthly)
            StoredProfile(name = newName.trim(), hourlyWage = newWage)
        else StoredProfile(
            name = newName.trim(),
            hourlyWage = newSalary / newMonthlyHours,
            monthly = true,
            monthlySalary = newSalary,
            monthlyHours = newMonthlyHours,
            dailyHours = newDailyHours,
        )
    }

    // A form that is still open but valid is committed first, so a typed-in profile is kept and
    // becomes active rather than being lost. The full list is saved next, and onClose runs last,
    // after the view model has been updated.
    fun close() {
        if (showAddForm && newValid) {
            val p = makeNew()
            editable.add(p); localActiveId = p.id; vm.selectProfile(p)
        }
        // toList hands the view model a plain copy instead of the snapshot-state list that this
        // screen keeps editing.
        vm.saveProfiles(editable.toList())
        // Sync the wage setting with the active profile's effective hourly wage
        val act = editable.firstOrNull { it.id == vm.state.value.activeProfileId }
        // Settings are written only when the wages differ. Currency and goal are passed through
        // unchanged. If the active id matches no profile in the list (for example after it was
        // deleted here), the wage setting is left as it is.
        if (act != null && act.effectiveHourlyWage != vm.state.value.settings.wage) {
            vm.updateSettings(
                act.effectiveHourlyWage,
                state.settings.currencyCode,
                state.settings.goal,
            )
        }
        onClose()
    }
    // On the list, Back behaves like the check mark and saves, rather than discarding changes.
    // While a profile is being edited, Back returns to the list.
    BackHandler { if (profileToEdit != null) profileToEdit = null else close() }

    // Once there are two or more workplaces, show the tax alert once (per settings flag).
    LaunchedEffect(editable.size) {
        // The effect reruns whenever the list size changes. The flag is persisted before the 300
        // ms delay, so the alert is offered at most once. If the effect is cancelled during the
        // delay, the alert does not appear and the flag is not reset.
        if (editable.size >= 2 && !state.settings.taxAlertShown) {
            vm.markTaxAlertShown()
            kotlinx.coroutines.delay(300)
            showTaxAlert = true
        }
    }

    // The delegated var is copied into a local val so the null check can smart-cast it.
    val edit = profileToEdit
    // The edit screen replaces the whole sheet. The early return below also skips the tax dialog
    // while editing.
    if (edit != null) {
        WorkProfileEditScreen(
            profile = edit,
            isEnglish = state.isEnglish,
            symbol = state.symbol,
            onSave = { updated ->
                val idx = editable.indexOfFirst { it.id == updated.id }
                if (idx >= 0) editable[idx] = updated
                if (updated.id == state.activeProfileId) {
                    // The match uses state.activeProfileId, the id passed in, not localActiveId. A
                    // profile selected during this visit therefore does not trigger this sync
                    // until close() runs.
                    vm.updateSettings(
                        updated.effectiveHourlyWage,
                        state.settings.currencyCode,
                        state.settings.goal,
                    )
                }
                profileToEdit = null
            },
            onCancel = { profileToEdit = null },
        )
        return
    }

    // The trailing check mark calls the same close() that Back uses, so both paths save.
    Sheet(
        state.s("פרופילי עבודה", "Work Profiles"),
        null,
        trailing = {
            Icon(Icons.Filled.Check, null, Modifier.size(22.dp).clickable { close() }, Palette.gold)
        },
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tapping a row makes that profile active and closes the sheet, which saves. A long
            // press opens the edit screen and keeps the sheet open.
            editable.forEach { p ->
                val isActive = p.id == localActiveId
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(if (isActive) Palette.cardRaised else Palette.card, RoundedCornerShape(16.dp))
                        .combinedClickable(
                            onLongClick = { profileToEdit = p },
                            onClick = {
                                localActiveId = p.id
                                vm.selectProfile(p)
                                scope.launch { close() }
                            },
                        )
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Active badge
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(if (isActive) Palette.gold else Palette.fill(0.10f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The active profile shows a check mark on a gold disc, and the others
                        // show a work icon on a faint disc.
                        Icon(
                            if (isActive) Icons.Filled.Check else Icons.Outlined.Work,
                            null, Modifier.size(18.dp),
                            if (isActive) Palette.ink else Palette.ivory.copy(alpha = 0.55f),
                        )
                    }
                    // Info
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(p.name, color = if (isActive) Palette.gold else Palette.ivory,
                            fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        // The amount is forced left-to-right so the currency symbol stays beside
                        // the number in Hebrew layout. Monthly profiles show the salary, and
                        // hourly profiles show the hourly wage.
                        Ltr {
                            Text(
                                "${state.symbol}${if (p.monthly) plainNumber(p.monthlySalary) else plainNumber(p.hourlyWage)}",
                                color = Palette.ivory.copy(alpha = 0.55f), fontSize = 13.sp, textAlign = TextAlign.Start,
                            )
                        }
                    }
                    // Delete
                    Icon(Icons.Filled.RemoveCircle, null,
                        Modifier.size(22.dp).clickable {
                            // Removal touches only the local list until close() saves it.
                            // localActiveId is not cleared, so deleting the active profile leaves
                            // no row highlighted.
                            editable.removeAll { it.id == p.id }
                        }, Palette.red.copy(alpha = 0.7f))
                }
            }

            if (showAddForm) {
                // Add-form inline
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .appChip(16)
                        .border(1.dp, Palette.bronze.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // English text starts on the left. Otherwise the text is right-aligned for
                    // Hebrew.
                    val align = if (state.isEnglish) TextAlign.Start else TextAlign.End
                    PlainField(
                        value = newName, onValueChange = { newName = it }, placeholder = state.s("שם העבודה", "Job name"),
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Palette.card, RoundedCornerShape(12.dp))
                            .padding(12.dp),
                        textAlign = align,
                    )
                    // Index 0 is hourly and 1 is monthly. Switching modes keeps the text typed in
                    // both modes.
                    Segmented(
                        options = listOf(state.s("שעתי", "Hourly"), state.s("חודשי", "Monthly")),
                        index = if (newMonthly) 1 else 0,
                        onIndex = { newMonthly = (it == 1) },
                    )
                    if (!newMonthly) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            PlainField(
                                value = newWageText, onValueChange = { newWageText = it },
                                placeholder = state.s("שכר לשעה", "Hourly rate"),
                                modifier = Modifier.weight(1f)
                                    .background(Palette.card, RoundedCornerShape(12.dp))
                                    .padding(12.dp),
                                keyboardType = KeyboardType.Decimal, textAlign = align,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(state.symbol, color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            PlainField(
                                value = newMonthlySalaryText, onValueChange = { newMonthlySalaryText = it },
                                placeholder = state.s("משכורת חודשית", "Monthly salary"),
                                modifier = Modifier.weight(1f)
                                    .background(Palette.card, RoundedCornerShape(12.dp))
                                    .padding(12.dp),
                                keyboardType = KeyboardType.Decimal, textAlign = align,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(state.symbol, color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        // The compact layout gives this form the tighter gap and padding.
                        HoursRow(
                            state = state,
                            mh = newMonthlyHoursText, onMh = { newMonthlyHoursText = it },
                            dh = newDailyHoursText, onDh = { newDailyHoursText = it },
                            compact = true,
                        )
                        // Shown only in monthly mode, because hourly mode never checks the hours.
                        if (!newHoursOK) {
                            Text(state.s("שעות בחודש ושעות ביום צריכות להיות יותר מ-0", "Monthly and daily hours must be more than 0"),
                                modifier = Modifier.fillMaxWidth(), color = Palette.warn, fontSize = 12.sp)
                        }
                    }
                    // The button is dimmed and disabled while the form is invalid. Adding a
                    // profile selects it at once, and resetForm then hides the form. The list is
                    // not saved until close().
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (newValid) Palette.gold else Palette.gold.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
                            .clickable(enabled = newValid) {
                                val p = makeNew()
                                editable.add(p); localActiveId = p.id; vm.selectProfile(p)
                                resetForm()
                            }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(state.s("הוסף", "Add"), color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            // Add / Cancel toggle
            val toggleColor = if (showAddForm) Palette.ivory.copy(alpha = 0.5f) else Palette.gold
            Row(
                Modifier.fillMaxWidth()
                    .border(
                        1.dp,
                        if (showAddForm) Palette.bronze.copy(alpha = 0.3f) else Palette.gold.copy(alpha = 0.4f),
                        RoundedCornerShape(14.dp),
                    )
                    .clickable {
                        // Cancelling clears only the name and wage texts. Salary, hours and the
                        // monthly toggle keep their values and come back when the form is opened
                        // again.
                        showAddForm = !showAddForm
                        if (!showAddForm) { newName = ""; newWageText = "" }
                    }.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(if (showAddForm) Icons.Filled.Cancel else Icons.Filled.AddCircleOutline, null,
                    Modifier.size(16.dp), toggleColor)
                Spacer(Modifier.width(8.dp))
                Text(if (showAddForm) state.s("ביטול", "Cancel") else state.s("הוסף פרופיל עבודה", "Add Work Profile"),
                    color = toggleColor, fontSize = 15.sp)
            }

            // Clear active profile
            if (state.activeProfileId != null) {
                // Clearing the active profile also hides the add form first. That way close()
                // commits no pending profile that would be selected again. The list is still
                // saved.
                Box(
                Modifier.fillMaxWidth().clickable {
                        showAddForm = false
                        vm.clearActiveProfile()
                        close()
                    }.padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(state.s("נקה פרופיל פעיל", "Clear Active Profile"), color = Palette.soft(0.45f), fontSize = 15.sp)
                }
            }
        }
    }

    // Both the button and a dismiss only hide the dialog. The shown flag was already persisted by
    // the effect above.
    if (showTaxAlert) {
        AppDialog(
            title = state.s("💡 שים לב — תיאום מס", "💡 Tax Coordination"),
            body = state.s(
                "שמנו לב שהוספת מקום עבודה נוסף! מומלץ לבצע תיאום מס בהקדם כדי למנוע ניכוי מס מקסימלי במס הכנסה.",
                "We noticed you added another workplace! It's recommended to coordinate your tax withholding soon to avoid maximum tax deductions.",
            ),
            buttons = listOf(
                DialogButton(state.s("הבנתי, תודה", "Got it")) { showTaxAlert = false },
            ),
            onDismiss = { showTaxAlert = false },
        )
    }
}

/**
 * Draws two equal-width columns for monthly and daily hours. state is used only to pick the label
 * language through state.s. compact sets the gap to 10 dp and the field padding to 10 dp, instead
 * of 12 dp for both.
 */
@Composable
private fun HoursRow(state: ClockState, mh: String, onMh: (String) -> Unit, dh: String, onDh: (String) -> Unit, compact: Boolean) {
    val gap = if (compact) 10.dp else 12.dp
    val labelColor = Palette.ivory.copy(alpha = 0.5f)
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(state.s("שעות בחודש", "Monthly hours"), color = labelColor, fontSize = 12.sp)
            com.lanreren.goldclock.ui.PlainField(
                value = mh, onValueChange = onMh, placeholder = "182",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.card, RoundedCornerShape(10.dp))
                    .padding(if (compact) 10.dp else 12.dp),
                keyboardType = KeyboardType.Decimal, textAlign = TextAlign.Center,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(state.s("שעות ביום", "Daily hours"), color = labelColor, fontSize = 12.sp)
            com.lanreren.goldclock.ui.PlainField(
                value = dh, onValueChange = onDh, placeholder = "8.4",
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.card, RoundedCornerShape(10.dp))
                    .padding(if (compact) 10.dp else 12.dp),
                keyboardType = KeyboardType.Decimal, textAlign = TextAlign.Center,
            )
        }
    }
}

// ── WorkProfileEdit ─────────────────────────────────────────────────────────

@Composable
fun WorkProfileEditScreen(
    profile: StoredProfile,
    isEnglish: Boolean,
    symbol: String,
    onSave: (StoredProfile) -> Unit,
    onCancel: () -> Unit,
) {
    var nameText by remember { mutableStateOf(profile.name) }
    // The field text is remembered once from the profile. A non-positive wage or salary starts as
    // an empty field so the placeholder shows, while the hours are always filled in.
    var wageText by remember { mutableStateOf(if (profile.hourlyWage > 0.0) plainNumber(profile.hourlyWage) else "") }
    var monthly by remember { mutableStateOf(profile.monthly) }
    var salaryText by remember { mutableStateOf(if (profile.monthlySalary > 0.0) plainNumber(profile.monthlySalary) else "") }
    var monthlyHoursText by remember { mutableStateOf(plainNumber(profile.monthlyHours)) }
    var dailyHoursText by remember { mutableStateOf(plainNumber(profile.dailyHours)) }

    // Picks the string for the current language, the same way state.s does in JobsScreen.
    fun s(he: String, en: String): String = if (isEnglish) en else he

    val align = if (isEnglish) TextAlign.Start else TextAlign.End
    val wage = num(wageText, 0.0)
    val salary = num(salaryText, 0.0)
    val mHours = num(monthlyHoursText, PersonalPay.standardMonthlyHours)
    val dHours = num(dailyHoursText, PersonalPay.standardDailyHours)
    // Same rules as the add form. An empty field falls back to the standard hours, while zero,
    // negative or non-finite values block saving.
    val hoursOK = mHours.isFinite() && mHours > 0.0 && dHours.isFinite() && dHours > 0.0
    val canApply = nameText.trim().isNotEmpty() && (if (!monthly) wage > 0.0 else salary > 0.0 && hoursOK)

    // Stand-in state so HoursRow can pick the language.
    val fake = ClockState(Settings(if (isEnglish) "en" else "he"))

    // Cancel sits on the leading side and discards all edits. The check mark on the trailing side
    // is disabled and dimmed until canApply is true.
    Sheet(
        s("עריכת פרופיל", "Edit Profile"),
        s("ביטול", "Cancel") to onCancel,
        Palette.ivory.copy(alpha = 0.5f),
        {
            Icon(
                Icons.Filled.Check, null,
                Modifier.size(22.dp).clickable(enabled = canApply) {
                    // copy keeps the id, so JobsScreen can find the profile by id. The hourly
                    // branch changes only name, wage and mode, leaving the stored monthly fields
                    // as they were. The monthly branch derives the wage, for example 12000 / 160 =
                    // 75.0 per hour.
                    onSave(
                        if (!monthly) profile.copy(name = nameText.trim(), hourlyWage = wage, monthly = false)
                        else profile.copy(
                            name = nameText.trim(),
                            hourlyWage = salary / mHours,
                            monthly = true,
                            monthlySalary = salary,
                            monthlyHours = mHours,
                            dailyHours = dHours,
                        )
                    )
                },
                if (canApply) Palette.gold else Palette.gold.copy(alpha = 0.4f),
            )
        },
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            com.lanreren.goldclock.ui.PlainField(
                value = nameText, onValueChange = { nameText = it },
                placeholder = s("שם העבודה", "Job name"),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.card, RoundedCornerShape(12.dp))
                    .padding(14.dp),
                textAlign = align,
            )

            // Hourly / Monthly toggle
            Segmented(
                options = listOf(s("שעתי", "Hourly"), s("חודשי", "Monthly")),
                index = if (monthly) 1 else 0,
                onIndex = { monthly = (it == 1) },
            )

            if (!monthly) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    com.lanreren.goldclock.ui.PlainField(
                        value = wageText, onValueChange = { wageText = it },
                        placeholder = s("שכר לשעה", "Hourly rate"),
                        modifier = Modifier.weight(1f)
                            .background(Palette.card, RoundedCornerShape(12.dp))
                            .padding(14.dp),
                        keyboardType = KeyboardType.Decimal, textAlign = align,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(symbol, color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    com.lanreren.goldclock.ui.PlainField(
                        value = salaryText, onValueChange = { salaryText = it },
                        placeholder = s("משכורת חודשית", "Monthly salary"),
                        modifier = Modifier.weight(1f)
                            .background(Palette.card, RoundedCornerShape(12.dp))
                            .padding(14.dp),
                        keyboardType = KeyboardType.Decimal, textAlign = align,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(symbol, color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // HoursRow needs a ClockState only for its labels, so one is built from the
                // language flag.
                HoursRow(
                    state = fake,
                    mh = monthlyHoursText, onMh = { monthlyHoursText = it },
                    dh = dailyHoursText, onDh = { dailyHoursText = it },
                    compact = false,
                )
                if (!hoursOK) {
                    Text(s("שעות בחודש ושעות ביום צריכות להיות יותר מ-0", "Monthly and daily hours must be more than 0"),
                        modifier = Modifier.fillMaxWidth(), color = Palette.warn, fontSize = 12.sp)
                }
                // A live preview of the derived rate, always using a dot for decimals. For
                // example, salary 9100 and 182 hours shows "≈ {symbol}50.00 / hr". Only monthly
                // hours are checked here, so the preview can appear while daily hours are invalid
                // and saving is blocked.
                if (salary > 0.0 && mHours.isFinite() && mHours > 0.0) {
                    Text(
                        s(
                            "≈ $symbol${String.format(Locale.US, "%.2f", salary / mHours)} לשעה",
                            "≈ $symbol${String.format(Locale.US, "%.2f", salary / mHours)} / hr"),
                        modifier = Modifier.fillMaxWidth(), color = Palette.soft(0.4f), fontSize = 12.sp,
                    )
                }
            }
        }
    }
}
