/*
 * Draws one row inside a column: a small red block icon beside a dimmed 13sp note saying the
 * manager closed the business, with the wording passed to state.s in Hebrew and English.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

// Shown when the manager has closed the business. This is view-only: the
// schedule is still shown, but nothing here can be acted on.
@Composable
fun ColumnScope.ScheduleTabBusinessClosedNote(state: ClockState) {
    // Centring vertically keeps the 18dp icon level with the text, and the 10dp gap separates the
    // two.
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The content description is null, so screen readers skip the icon and the note text alone
        // carries the message.
        Icon(Icons.Filled.Block, null,
            modifier = Modifier.size(18.dp), tint = Palette.red)
        // The 0.75 alpha dims the ivory text so it reads as a secondary note.
        Text(state.s(
            "העסק נסגר על ידי המנהל. הלוח מוצג לצפייה בלבד.",
            "The manager closed this business. The schedule is read-only."
        ), color = Palette.ivory.copy(alpha = 0.75f), fontSize = 13.sp)
    }
}
