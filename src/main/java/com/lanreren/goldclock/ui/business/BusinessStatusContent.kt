/*
 * Renders one row of a view-only notice: an 18dp icon followed by a dimmed 13sp message, both
 * chosen from model.business.isActive. When isActive is true, the row shows an hourglass and the
 * not-yet-approved message. When it is false, it shows a block icon in Palette.red and the
 * closed-business message. Each message exists in Hebrew and English, and the pair is passed to
 * state.s for the displayed text.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

internal class BusinessStatusContent(
    private val model: EmployeeViewModel,
    private val state: ClockState,
) {
    /**
     * As a ColumnScope extension it can only be called inside a Column's content, where the Row
     * becomes one child of that column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val vector =
                if (model.business.isActive) Icons.Default.HourglassEmpty
                else Icons.Default.Block
            val tint =
                if (model.business.isActive) doubleColor
                else Palette.red
            // With a null contentDescription, accessibility services skip the icon and the
            // following text carries the meaning.
            Icon(
                imageVector = vector,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = tint,
            )
            val hebrew =
                if (model.business.isActive) {
                    "החברות שלך עדיין לא אושרה, אפשר רק לצפות."
                } else {
                    "העסק נסגר על ידי המנהל. הלוח לצפייה בלבד."
                }
            val english =
                if (model.business.isActive) {
                    "Your membership isn't approved yet, so this is view-only."
                } else {
                    "The manager closed this business. View-only."
                }
            // Alpha 0.75 draws the ivory text at three quarters opacity.
            Text(
                state.s(hebrew, english),
                color = Palette.ivory.copy(alpha = 0.75f),
                fontSize = 13.sp,
            )
        }
    }
}
