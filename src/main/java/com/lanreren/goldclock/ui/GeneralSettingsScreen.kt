/*
 * Keeps draft copies of the wage, goal, currency and language in local Compose state, seeded once
 * from state.settings. Nothing reaches the view model until Save. Save parses the two number
 * drafts, passes one copied Settings to applySettingsScreen and then leaves through onBack. Cancel
 * and system back leave without saving, so the drafts are dropped.
 */
package com.lanreren.goldclock.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.pay.plainNumber
import com.lanreren.goldclock.premium.PremiumFeature

/** Wage, currency, savings goal and language, saved together. */
@Composable
fun GeneralSettingsScreen(model: EarningsViewModel, state: ClockState, onBack: () -> Unit) {
    val settings = state.settings
    // A zero or negative stored wage starts as empty text, so the "0" placeholder shows instead of
    // a literal number. remember has no key, so a change to settings while the sheet is open does
    // not reset the drafts.
    var wage by remember { mutableStateOf(if (settings.wage > 0) plainNumber(settings.wage) else "") }
    var goal by remember { mutableStateOf(if (settings.goal > 0) plainNumber(settings.goal) else "") }
    var currency by remember { mutableStateOf(settings.currencyCode) }
    var language by remember { mutableStateOf(settings.language) }
    val align = if (state.isEnglish) TextAlign.Start else TextAlign.End
    // A comma is read as a decimal point and the result is clamped at zero. For example, "12,5"
    // becomes 12.5, "-3" becomes 0.0, and empty or unparseable text also becomes 0.0.
    fun number(text: String) = text.replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0
    fun save() {
        // copy keeps every other setting unchanged; only these four fields come from the drafts.
        model.applySettingsScreen(settings.copy(wage = number(wage), goal = number(goal), currencyCode = currency, language = language))
        onBack()
    }
    // System back acts like Cancel: it calls onBack without save, so the drafts are discarded.
    BackHandler { onBack() }
    Sheet(
        state.s("כללי", "General"),
        state.s("ביטול", "Cancel") to onBack,
        trailing = {
            Text(state.s("שמור", "Save"), Modifier.clickable { save() }, color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        },
    ) {
        // The column scrolls, so the lower fields stay reachable when the keyboard takes part of
        // the screen.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(state.s("שכר לשעה", "Hourly wage"), color = Palette.dim, fontSize = 13.sp)
            Row {
                // The Row with weight(1f) stretches the wage field across the full width.
                PlainField(
                    wage, { wage = it }, "0",
                    Modifier.weight(1f).background(Palette.card, RoundedCornerShape(12.dp)).padding(14.dp),
                    KeyboardType.Decimal, align,
                )
            }
            Text(state.s("מטבע", "Currency"), color = Palette.dim, fontSize = 13.sp)
            // Any stored code other than "USD" shows ILS as selected, and a tap can only write
            // "ILS" or "USD".
            Segmented(listOf("₪ ILS", "$ USD"), if (currency == "USD") 1 else 0) { currency = if (it == 1) "USD" else "ILS" }
            Text(state.s("יעד", "Goal"), color = Palette.dim, fontSize = 13.sp)
            PlainField(
                goal, { goal = it }, "0",
                Modifier.fillMaxWidth().background(Palette.card, RoundedCornerShape(12.dp)).padding(14.dp),
                KeyboardType.Decimal, align,
            )
            Text(state.s("שפה", "Language"), color = Palette.dim, fontSize = 13.sp)
            // Any stored language other than "en" shows Hebrew as selected. Unless a segment is
            // tapped, the stored value is saved back unchanged.
            Segmented(listOf("עברית", "English"), if (language == "en") 1 else 0) { language = if (it == 1) "en" else "he" }
        }
    }
}
