/*
 * Shows a single coffee-icon row telling the manager that no shifts fall on today, with the
 * message chosen by whether the current week has drafts. Each message is kept as a Hebrew and
 * English pair, and both are passed to the clock state to produce the shown text.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

@Composable
fun ColumnScope.ManagerOverviewNoShiftsContent(vm: ManagerViewModel, state: ClockState) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(Icons.Default.Coffee, contentDescription = null, modifier = Modifier.size(18.dp), tint = Palette.bronze)
        val he: String
        val en: String
        // Any positive draft count selects the longer message that points at unpublished drafts,
        // while a count of zero or less gives the plain one.
        if (vm.currentWeekDrafts > 0) {
                he = "אין משמרות מפורסמות היום. יש טיוטות שמחכות לפרסום."
                en = "No published shifts today. Drafts are waiting to be published."
            } else {
                he = "אין משמרות היום."
                en = "No shifts today."
            }
        Text(state.s(he, en), color = Palette.ivory.copy(alpha = 0.7f), fontSize = 13.sp)
    }
}
