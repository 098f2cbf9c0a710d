/*
 * Empty state with a busy-event icon for a week with no availability submissions, suggesting that
 * a constraints deadline be set from the planner menu.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.clock.ClockState

@Composable
internal fun ColumnScope.TeamAvailabilityNoSubmissions(s: ClockState) {
    // As elsewhere, each text is a Hebrew and English pair given to s.s, title first and then the
    // hint.
    BizEmptyState(Icons.Default.EventBusy,
        s.s("אף אחד עדיין לא הגיש אילוצים לשבוע הזה", "No one has submitted availability for this week yet"),
        s.s("קבע דדליין לאילוצים מתפריט הלוח כדי לעודד את הצוות להגיש.", "Set a constraints deadline from the planner menu to nudge the team."))
}
