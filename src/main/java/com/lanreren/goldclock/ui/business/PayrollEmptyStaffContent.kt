/*
 * Fills a card with an empty-state message and a Groups icon when the business has no staff, with
 * a two-language title from state.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.clock.ClockState

/** Card content shown while the business has no staff. */
internal class PayrollEmptyStaffContent(
    private val state: ClockState,
) {

    @Composable
    operator fun ColumnScope.invoke() {
        // The title passes both the Hebrew and English strings to state.s.
        BizEmptyState(
            icon = Icons.Default.Groups,
            title = state.s("עדיין אין עובדים", "No staff yet"),
        )
    }

}
