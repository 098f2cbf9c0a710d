/*
 * Stores a composable lambda that shows a small, faded notice for a leaderboard card that has no
 * entries yet.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.ui.Palette

internal val leaderboardCardEmptyText: @Composable () -> Unit = {
    Text(
        text = s("עוד אין שעות החודש. הטבלה תתמלא כשהצוות יתחיל לעבוד.",
            "No hours yet this month. It fills up as the team clocks in."),
        color = Palette.soft(0.55f),
        fontSize = 12.sp
    )
}
