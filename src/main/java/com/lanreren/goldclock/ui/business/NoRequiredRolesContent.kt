/*
 * Shows an empty-state notice with a block icon for a shift that has no required roles, telling
 * the manager to edit it.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.clock.ClockState

class NoRequiredRolesContent(
    private val state: ClockState
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // state.s is given a Hebrew and an English version of each text.
        BizEmptyState(
            Icons.Default.Block,
            state.s("למשמרת אין תפקידים נדרשים", "This shift has no required roles"),
            state.s(
                "ערוך את המשמרת והוסף כמה עובדים צריך מכל תפקיד.",
                "Edit the shift and set how many people you need per role."
            )
        )
    }
}
