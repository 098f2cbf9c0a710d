/*
 * Shows an inline notice in a column that the business has no roles yet and points the user to the
 * business settings, with a bronze help icon beside dimmed ivory text.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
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
internal fun ColumnScope.NoRolesMessage(state: ClockState) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null contentDescription, accessibility services treat the icon as decorative and
        // read only the text beside it.
        Icon(
            Icons.Default.HelpOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Palette.bronze
        )
        // Both the Hebrew and the English wording are passed to state.s, and alpha 0.7 dims the
        // ivory text.
        Text(state.s("לעסק אין תפקידים עדיין. הוסף תפקידים בהגדרות העסק.", "This business has no roles yet. Add roles in the business settings."), color = Palette.ivory.copy(alpha = 0.7f), fontSize = 13.sp)
    }
}
