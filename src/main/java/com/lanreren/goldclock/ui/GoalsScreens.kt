package com.lanreren.goldclock.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.data.Goal

@Composable
fun GoalDetailScreen(state: ClockState, onClose: () -> Unit, onAdd: () -> Unit, onEdit: (Goal) -> Unit) {
    Sheet(state.s("\u05d4\u05d9\u05e2\u05d3\u05d9\u05dd \u05e9\u05dc\u05d9", "My Goals"), state.s("\u05e1\u05d2\u05d5\u05e8", "Close") to onClose,
        action = {
            Icon(Icons.Filled.Add, null, Modifier.size(22.dp).clickable { onAdd() }, tint = Palette.gold)
        }) {
        // Scroll comes before padding, so the padding scrolls along with the rows.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            for (goal in state.goals) {
                GoalDetailRow(goal, state) { onEdit(goal) }
            }
        }
    }
}

@Composable
private fun GoalDetailRow(goal: Goal, state: ClockState, onClick: () -> Unit) {
    // Modifier order matters. The border sits outside the padding, and clickable is placed before
    // padding, so the whole bordered card is the touch target.
    Column(Modifier.fillMaxWidth().border(1.dp, Palette.gold.copy(0.3f), RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(goal.title, color = Palette.gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text(state.mixed(localized(state.localeTag, goal.type.he, goal.type.en)), color = Palette.muted, fontSize = 12.sp)
        // Skipping blank notes avoids an empty child, which would still add a 8.dp gap.
        if (goal.note.isNotBlank()) Text(goal.note, color = Palette.cream.copy(0.8f), fontSize = 13.sp)
        // Locale.US keeps the date digits in ASCII whatever the device locale is. createdAt is
        // read as epoch milliseconds and shown in the device's default time zone.
        Text("+${goal.points} נק׳  ·  ${java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.US).format(java.util.Date(goal.createdAt))}", color = Palette.faint, fontSize = 11.sp)
    }
}
