/*
 * Builds the settings page's scrollable content and wraps it in a sheet with an "erase all data"
 * confirmation dialog. SettingsScreen owns the UI state holders (open/closed groups, name text,
 * confirm flag) and passes them into SettingsScreenContent. SettingsScreenContent lays out the
 * sections and flips those holders. The advanced group receives the confirm flag, and
 * SettingsScreen reads it after the sheet to decide whether to draw the dialog. Name and gender
 * edits in PersonalDetails go straight to the view model.
 */
package com.lanreren.goldclock.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.pay.plainNumber
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.ui.business.MyPayRows
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextAlign

/**
 * Holds no state of its own: every MutableState here is remembered by SettingsScreen, so open
 * groups and typed text survive each new instance built on recomposition. The call in
 * SettingsScreen passes arguments by position, and several have the same type (four () -> Unit and
 * two MutableState<Boolean>), so reordering these parameters still compiles but wires the wrong
 * callbacks.
 */
internal class SettingsScreenContent(
    private val state: ClockState,
    private val onOpenDesign: () -> Unit,
    private val settings: Settings,
    private val onOpenGeneral: () -> Unit,
    private val onOpenPaywall: (PremiumFeature?) -> Unit,
    private val showPersonal: MutableState<Boolean>,
    private val nameText: MutableState<String>,
    private val vm: EarningsViewModel,
    private val showAdvanced: MutableState<Boolean>,
    private val onOpenGuide: () -> Unit,
    private val confirmDeleteAll: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension so callers run it with with(instance) { invoke() }
     * inside their Column; sections are stacked 28dp apart in one vertically scrolling column.
     */
    @Composable
    fun ColumnScope.invoke() {
        // ─── SCROLLABLE: form sections ───────────────────────
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(28.dp),
        ) {
            // ── Personal Details — collapsible disclosure group.
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Palette.fill(0.12f), RoundedCornerShape(16.dp)),
            ) {
                // The bottom corners go square while expanded so the header meets PersonalDetails,
                // whose background rounds only its bottom corners; collapsed, the header alone
                // shows all four rounded corners inside the bordered group.
                DisclosureHeader(
                    icon = Icons.Filled.Person,
                    title = state.s("פרטים אישיים", "Personal Details"),
                    expanded = showPersonal.value,
                    shape = RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomStart = if (showPersonal.value) 0.dp else 16.dp,
                        bottomEnd = if (showPersonal.value) 0.dp else 16.dp,
                    ),
                ) { showPersonal.value = !showPersonal.value }
                // PersonalDetails is composed only while the group is open, with an animated enter
                // and exit.
                AnimatedVisibility(showPersonal.value) {
                    PersonalDetails(state, nameText, settings, vm)
                }
            }

            // ── App design row. ───────────────
            AppDesignRow(state = state, onOpen = onOpenDesign)

            // ── General hub — hourly wage + language.
            val wageSummary = if (settings.wage > 0) "${settings.symbol}${plainNumber(settings.wage)}" else "—"
            // The subtitle's wage part is the currency symbol plus the wage only when the wage is
            // above zero; zero or negative shows a dash. The language name is always the current
            // language's, so both branches read as wage, "per hour" and then the language.
            NavRow(
                icon = Icons.Filled.Tune,
                title = state.s("כללי", "General"),
                subtitle = state.s("$wageSummary לשעה · " + if (state.isEnglish) "English" else "עברית", "$wageSummary per hour · " + if (!state.isEnglish) "עברית" else "English"),
                onClick = onOpenGeneral,
            )

            MyPayRows(state)

            // ── Premium status ───────────────────────────
            PremiumSettingsCard(state) { onOpenPaywall(null) }

            // ── Advanced options — disclosure group. ───────────
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, Palette.fill(0.12f), RoundedCornerShape(16.dp)),
            ) {
                // Same square-when-open corner rule as the personal group, driven by showAdvanced.
                DisclosureHeader(
                    icon = Icons.Filled.Settings,
                    title = state.s("אפשרויות מתקדמות", "Advanced Options"),
                    expanded = showAdvanced.value,
                    shape = RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomStart = if (showAdvanced.value) 0.dp else 16.dp,
                        bottomEnd = if (showAdvanced.value) 0.dp else 16.dp,
                    ),
                ) { showAdvanced.value = !showAdvanced.value }
                AnimatedVisibility(showAdvanced.value) {
                    // Receives confirmDeleteAll, the same holder SettingsScreen checks to show the
                    // delete dialog, so the dialog opens from here while being drawn outside the
                    // scroll column.
                    with(AccountSettingsContent(state, confirmDeleteAll, vm, settings, onOpenPaywall, onOpenGuide)) { invoke() }
                }
            }

            // ── Legal links
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // English adds an "/en" path segment before the page name, so both links switch
                // with the language setting.
                LegalLinkText(
                    state.s("תנאי שימוש", "Terms of Use"),
                    "https://legal-pages.example${if (state.isEnglish) "/en" else ""}/terms",
                )
                // The weighted spacer takes all free width, pushing the two links to opposite ends
                // of the row.
                Spacer(Modifier.weight(1f))
                LegalLinkText(
                    state.s("מדיניות פרטיות", "Privacy Policy"),
                    "https://legal-pages.example${if (state.isEnglish) "/en" else ""}/privacy",
                )
            }

            // Extra room after the last section at the bottom of the scroll.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * The settings page: personal details, design, the general page, premium, the advanced cards and
 * the reset of the whole app, which asks first and wipes everything only on "Delete".
 */
@Composable
fun SettingsScreen(
    model: EarningsViewModel,
    state: ClockState,
    onBack: () -> Unit,
    onGeneral: () -> Unit,
    onDesign: () -> Unit,
    onGuide: () -> Unit,
    onPaywall: (PremiumFeature?) -> Unit,
) {
    // Both disclosure groups start closed on each fresh entry to the screen.
    val showPersonal = remember { mutableStateOf(false) }
    val showAdvanced = remember { mutableStateOf(false) }
    // Seeded from the stored name once; remember has no key, so a later change to
    // settings.userName does not reset the field while this screen stays composed.
    val nameText = remember { mutableStateOf(state.settings.userName) }
    val confirmDeleteAll = remember { mutableStateOf(false) }
    // The system back gesture takes the same path as the sheet's close button.
    BackHandler { onBack() }
    Sheet(state.s("הגדרות", "Settings"), state.s("סגור", "Close") to onBack) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            with(
                SettingsScreenContent(
                    state, onDesign, state.settings, onGeneral, onPaywall, showPersonal, nameText, model,
                    showAdvanced, onGuide, confirmDeleteAll,
                ),
            ) { invoke() }
        }
    }
    // Drawn after the sheet so it appears above it, only while the flag set from the advanced
    // group is true.
    if (confirmDeleteAll.value) {
        AppDialog(
            title = state.s("למחוק את כל הנתונים?", "Delete all data?"),
            body = state.s(
                "כל המשמרות, הפרופילים, היעדים וההגדרות יימחקו. אי אפשר לבטל את זה.",
                "Every shift, profile, goal and setting is deleted. This can't be undone.",
            ),
            buttons = listOf(
                DialogButton(state.s("מחק הכול", "Delete everything"), destructive = true) {
                    // Every button and the dismiss path clear the flag, so the dialog closes
                    // whichever way it is left; only this button erases data.
                    confirmDeleteAll.value = false
                    model.nukeAllData()
                },
                DialogButton(state.s("ביטול", "Cancel"), cancel = true) { confirmDeleteAll.value = false },
            ),
            onDismiss = { confirmDeleteAll.value = false },
        )
    }
}

/** The user's name (saved when it changes) and gender, inside the settings' personal group. */
@Composable
internal fun PersonalDetails(state: ClockState, nameText: MutableState<String>, settings: Settings, vm: EarningsViewModel) {
    // Only the bottom corners are rounded, so the block continues the header above it.
    Column(
        Modifier.fillMaxWidth().background(Palette.card, RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The field always shows what was typed, but only non-blank text reaches the view model,
        // trimmed: typing "  ab " saves "ab", while clearing the field saves nothing, so the
        // stored name stays the last non-blank one. Text aligns to the start in English and to the
        // end otherwise.
        PlainField(
            nameText.value,
            { nameText.value = it; if (it.isNotBlank()) vm.updateUserName(it.trim()) },
            state.s("שם", "Name"),
            Modifier.fillMaxWidth().appChip(12).padding(12.dp),
            textAlign = if (state.isEnglish) TextAlign.Start else TextAlign.End,
        )
        // Each gender pick is passed straight to the view model, with no local copy kept here.
        EmployeeStepContent(state, settings.gender) { vm.setGender(it) }
    }
}
