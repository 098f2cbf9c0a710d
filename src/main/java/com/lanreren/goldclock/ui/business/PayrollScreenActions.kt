/*
 * Adds two icon actions to a row on the payroll screen: one shares the period's pay lines as a CSV
 * file, and the other opens the overtime settings. The share action writes the file with writeCSV
 * and then hands it to shareFile under a localized chooser title. The settings action only flips a
 * MutableState owned by the caller, which decides what to show.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.business.model.PayLine
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

class PayrollScreenActions(
    private val context: Context,
    private val model: ManagerViewModel,
    private val state: ClockState,
    private val lines: List<PayLine>,
    private val periodLabel: String,
    private val showSettings: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Actions() {
        // The modifier order matters: a 44dp circle is the touch target and clips the ripple, and
        // the 11dp padding applied after clickable leaves a 22dp icon inside it.
        Icon(
            Icons.Default.Share, state.s("שתף כגיליון", "Share as a spreadsheet"),
            Modifier.size(44.dp).clip(CircleShape).clickable {
                // When writeCSV returns null, the tap ends here and nothing is shared.
                writeCSV(context, model, state, lines, periodLabel)?.let {
                    shareFile(context, it, "text/csv", state.s("שתף כגיליון", "Share as a spreadsheet"))
                }
            }.padding(11.dp),
            tint = Palette.gold
        )
        Icon(
            Icons.Default.Tune, state.s("שעות נוספות", "Overtime"),
            Modifier.size(44.dp).clip(CircleShape)
                .clickable { showSettings.value = true }.padding(11.dp),
            tint = Palette.gold
        )
    }
}
