/*
 * Offers a choice between two languages as two equal-width buttons in one row: each button's flag
 * comes from state.isEnglish, and each click asks the view model to switch to that language.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel

@Composable
fun ChooseStepContent(
    state: ClockState,
    model: EarningsViewModel,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The two flags are !isEnglish and isEnglish, so exactly one button is flagged at any
        // time; labels are fixed native names, not passed through state.s.
        ChoiceButton(
            "עברית",
            null,
            !state.isEnglish,
            Modifier.weight(1f)
        ) { model.setLanguage("he") }

        ChoiceButton(
            "English",
            null,
            state.isEnglish,
            Modifier.weight(1f)
        ) { model.setLanguage("en") }
    }
}
