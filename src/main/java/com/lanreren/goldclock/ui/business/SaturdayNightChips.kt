/*
 * Draws one read-only chip per Saturday-night role requirement, taken from the current plan value.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.model.SaturdayNight
import com.lanreren.goldclock.business.model.ShiftSetupPlan

@Composable
internal fun SaturdayNightChips(saturdayNight: SaturdayNight, roles: List<String>, planState: MutableState<ShiftSetupPlan>) {
    planState.value.saturdayNightRequirements(saturdayNight, roles).forEach {
        // The label puts a multiplication sign before the count, so a count of 2 shows as "×2".
        RoleChip(it.role, roles, false, "×${it.count}")
    }
}
