package com.lanreren.goldclock.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

/**
 * First run: the language and who is using the app, then for an employee the name, wage, currency,
 * goal and gender, for an owner the name and gender. A blank name is refused.
 */
@Composable
fun OnboardingScreen(model: EarningsViewModel, state: ClockState) {
    var step by remember { mutableStateOf(0) }
    var owner by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var wage by remember { mutableStateOf("") }
    var currency by remember { mutableStateOf(state.settings.currencyCode) }
    var goal by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf(state.settings.gender) }
    var nameMissing by remember { mutableStateOf(false) }
    val align = if (state.isEnglish) TextAlign.Start else TextAlign.End
    BackHandler(enabled = step > 0) { step = 0 }

    fun number(text: String) = text.replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0) ?: 0.0

    fun finish() {
        if (name.isBlank()) { nameMissing = true; return }
        if (owner) model.completeOwnerOnboarding(name.trim(), gender)
        else model.completeOnboarding(name.trim(), number(wage), currency, number(goal), state.settings.language, gender)
    }

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Text(
                state.s("שעון הזהב", "GoldClock"),
                Modifier.fillMaxWidth().padding(top = 24.dp),
                color = Palette.gold, fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            if (step == 0) {
                Text(state.s("שפה", "Language"), color = Palette.dim, fontSize = 13.sp)
                ChooseStepContent(state, model)
                Text(state.s("מי משתמש באפליקציה?", "Who is using the app?"), color = Palette.dim, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ChoiceButton(state.s("עובד/ת", "Employee"), Icons.Filled.Work, !owner, Modifier.weight(1f)) { owner = false }
                    ChoiceButton(state.s("בעל/ת עסק", "Business owner"), Icons.Filled.Business, owner, Modifier.weight(1f)) { owner = true }
                }
                GoldPill(state.s("המשך", "Continue")) { step = 1 }
            } else {
                Text(state.s("איך קוראים לך?", "What's your name?"), color = Palette.dim, fontSize = 13.sp)
                PlainField(
                    name, { name = it; nameMissing = false }, state.s("שם", "Name"),
                    Modifier.fillMaxWidth().background(Palette.card, RoundedCornerShape(12.dp)).padding(14.dp),
                    textAlign = align,
                )
                if (nameMissing) {
                    Text(state.s("צריך שם כדי להמשיך", "A name is needed to go on"), color = Palette.red, fontSize = 13.sp)
                }
                if (!owner) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlainField(
                            wage, { wage = it }, state.s("שכר לשעה", "Hourly wage"),
                            Modifier.weight(1f).background(Palette.card, RoundedCornerShape(12.dp)).padding(14.dp),
                            keyboardType = KeyboardType.Decimal, textAlign = align,
                        )
                        Box(Modifier.width(120.dp).padding(start = 10.dp)) {
                            Segmented(listOf("₪", "$"), if (currency == "USD") 1 else 0) { currency = if (it == 1) "USD" else "ILS" }
                        }
                    }
                    PlainField(
                        goal, { goal = it }, state.s("יעד חיסכון (לא חובה)", "Savings goal (optional)"),
                        Modifier.fillMaxWidth().background(Palette.card, RoundedCornerShape(12.dp)).padding(14.dp),
                        keyboardType = KeyboardType.Decimal, textAlign = align,
                    )
                    EmployeeStepContent(state, gender) { gender = it }
                } else {
                    OwnerStepContent(state, gender) { gender = it }
                }
                GoldPill(state.s("יאללה, מתחילים", "Let's start")) { finish() }
            }
        }
    }
}
