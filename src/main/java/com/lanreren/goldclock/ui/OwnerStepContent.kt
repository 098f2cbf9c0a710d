/*
 * Shows the same two-button gender choice as EmployeeStepContent, with the same codes and layout.
 * The caller owns the chosen value and receives each change through onGender, and ClockState is
 * used only to pick Hebrew or English labels.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.clock.ClockState

@Composable
fun OwnerStepContent(
    state: ClockState,
    gender: String,
    onGender: (String) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The click sends "male", and this button's flag checks for the same code; renaming a code
        // on only one side would leave that button never flagged.
        ChoiceButton(
            state.s("זכר", "Male"),
            Icons.Filled.Person,
            gender == "male",
            Modifier.weight(1f)
        ) { onGender("male") }

        // Both buttons share the Person icon, so only the label tells them apart.
        ChoiceButton(
            state.s("נקבה", "Female"),
            Icons.Filled.Person,
            gender == "female",
            Modifier.weight(1f)
        ) { onGender("female") }
    }
}
