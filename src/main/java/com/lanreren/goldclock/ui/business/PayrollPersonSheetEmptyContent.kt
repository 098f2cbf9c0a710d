/*
 * Fills a person's payroll sheet with an empty state when there are no hours in the period, adding
 * a hint only for the clock basis.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.business.model.PayBasis
import com.lanreren.goldclock.clock.ClockState

@Composable
fun ColumnScope.PayrollPersonSheetEmptyContent(state: ClockState, basis: PayBasis) {
    // For any basis other than CLOCK the description argument is null.
    BizEmptyState(
        Icons.Default.HelpOutline,
        state.s("אין שעות בתקופה הזו", "No hours in this period"),
        // With the clock basis, suggest switching to the schedule basis
        if (basis == PayBasis.CLOCK) state.s(
            "העובד/ת לא הפעיל/ה את השעון בתקופה הזו. אפשר לעבור ל״לפי סידור״.",
            "No clock-ins in this period. Try \"By the schedule\".",
        ) else null,
    )
}
