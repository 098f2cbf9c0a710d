/*
 * Draws a "Save" text that builds an updated copy of the given profile from the edited values and
 * hands it to onSave. canSave both dims the text and turns off the click, so onSave is never
 * called while it is false. The branch is chosen by monthly.value as read at tap time, while the
 * numbers are the ones captured when the instance was built.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.data.StoredProfile

private class WorkProfileSaveButton(
    private val canSave: Boolean,
    private val onSave: (StoredProfile) -> Unit,
    private val profile: StoredProfile,
    private val wage: Double,
    private val salary: Double,
    private val mHours: Double,
    private val dHours: Double,
    private val isEnglish: Boolean,
    private val monthly: MutableState<Boolean>,
    private val nameText: MutableState<String>,
) {
    // ── Save button ─────────────────────────────────────────────────────
    @Composable
    operator fun invoke() {
        // When saving is not allowed, the text stays visible at 40% alpha instead of disappearing.
        Text(
            text = localized(isEnglish, "שמור", "Save"),
            color = if (canSave) Palette.gold else Palette.gold.copy(alpha = 0.4f),
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp,
            modifier = Modifier.clickable(enabled = canSave) {
                onSave(
                    if (!monthly.value) {
                        // copy overrides only the listed fields, so an hourly save keeps the
                        // profile's earlier monthlySalary, monthlyHours and dailyHours.
                        profile.copy(
                            name = nameText.value.trim(),
                            hourlyWage = wage,
                            monthly = false,
                        )
                    } else {
                        // The hourly wage is derived rather than entered; for example, a salary of
                        // 12000 over 200 monthly hours stores hourlyWage 60.0.
                        profile.copy(
                            name = nameText.value.trim(),
                            hourlyWage = salary / mHours,
                            monthly = true,
                            monthlySalary = salary,
                            monthlyHours = mHours,
                            dailyHours = dHours,
                        )
                    }
                )
            },
        )
    }
}
