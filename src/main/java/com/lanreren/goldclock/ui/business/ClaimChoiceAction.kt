/*
 * Submits the pending day choice as a shift claim, either one shift or a pair, through the view
 * model. Each id is looked up with model.shift, and its role is resolved by currentRole from
 * roleFor and pickedShifts. A missing shift or role makes the result false without a claim call. A
 * true result calls onClose, and any false result clears choiceState so the user can choose again.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.model.Shift

internal class ClaimChoiceAction(
    private val model: EmployeeViewModel,
    private val onClose: () -> Unit,
    private val choiceState: MutableState<DayChoice?>,
    private val pickedShifts: List<Shift>,
    private val roleFor: MutableState<Map<String, String>>,
) {
    suspend fun run() {
        val claimed = when (val choice = choiceState.value) {
            is DayChoice.Single -> {
                val shift = model.shift(choice.id)
                val role = shift?.let { currentRole(model, pickedShifts, roleFor, it) }
                if (shift != null && role != null) model.claim(shift, role) else false
            }
            is DayChoice.Double -> {
                val first = model.shift(choice.a)
                val second = model.shift(choice.b)
                val firstRole = first?.let { currentRole(model, pickedShifts, roleFor, it) }
                val secondRole = second?.let { currentRole(model, pickedShifts, roleFor, it) }
                // All four values must resolve, so if either half fails, neither shift is claimed
                // here.
                if (first != null && second != null && firstRole != null && secondRole != null) {
                    model.claimDouble(
                        first,
                        firstRole,
                        second,
                        secondRole,
                    )
                } else {
                    false
                }
            }
            // With no choice set, the result is false and the state is reset to null again.
            null -> false
        }
        if (claimed) onClose() else choiceState.value = null
    }
}
