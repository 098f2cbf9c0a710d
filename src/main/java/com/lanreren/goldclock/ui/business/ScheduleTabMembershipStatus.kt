package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

/// Shown when the current user isn't (or is no longer) an approved
/// member — view-only. `removed` (the manager took them off the team) is
/// told apart from a membership that is not yet approved, because a removed
/// user needs a new invite code to come back.
@Composable
fun ColumnScope.ScheduleTabMembershipStatus(removed: Boolean, state: ClockState) {
    // Same row layout as the closed-business note, so both view-only notices look alike.
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Icon and tint both follow `removed`: red for removal, the warning colour for a
        // membership awaiting approval. The text carries the meaning, so no content description.
        Icon(
            if (removed) Icons.Filled.PersonRemove else Icons.Filled.HourglassEmpty,
            null, modifier = Modifier.size(18.dp),
            tint = if (removed) Palette.red else Palette.warn
        )
        // Only the removed message mentions a new invite code. Each branch passes Hebrew then
        // English; keep each pair in step.
        Text(
            if (removed) state.s(
                "הוסרת מהעסק על ידי המנהל — אפשר לצפות בלוח אבל לא להירשם למשמרות. כדי לחזור צריך קוד הזמנה חדש.",
                "The manager removed you from this business — you can view the schedule but not claim shifts. To come back you'll need a new invite code."
            ) else state.s(
                "החברות שלך בעסק עדיין לא מאושרת — אפשר לצפות בלוח אבל לא להירשם למשמרות.",
                "Your membership isn't approved yet — you can view the schedule but not claim shifts."
            ),
            color = Palette.ivory.copy(alpha = 0.75f), fontSize = 13.sp
        )
    }
}
