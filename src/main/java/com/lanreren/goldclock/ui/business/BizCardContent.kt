/*
 * Renders a Saturday-night card inside a column: a header row with a moon icon, the localized
 * title and the night's opening span, then a wrapping row of role chips. The index only chooses
 * the accent tint, the english flag only picks the title's language, and the shared plan state is
 * handed on to the chips unchanged.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.SaturdayNight
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.ui.Palette

// Saturday-night card: title, opening span and the role chips.
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.BizCardContent(
    index: Int,
    english: Boolean,
    night: SaturdayNight,
    roles: List<String>,
    plan: MutableState<ShiftSetupPlan>,
) {
    // The card index feeds shiftColor alone, so cards with different indices get different accent
    // tints and nothing else changes.
    val tint = shiftColor(index)
    BizCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The icon has a null content description because it only decorates and the title
                // beside it carries the meaning.
                Icon(Icons.Default.NightsStay, contentDescription = null,
                    tint = tint, modifier = Modifier.size(14.dp))
                // The weight of 1f gives the title all leftover row width, which pushes the time
                // span to the row's far end.
                Text(
                    SaturdayNight.title(english), color = Palette.ivory,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The span runs from the opening minute to the extended close, not a regular
                // close, with both ends formatted by ShiftSetupPlan.clock and joined by an en
                // dash.
                LTRText(
                    "${ShiftSetupPlan.clock(night.hours.open)}–${ShiftSetupPlan.clock(night.hours.extendedClose)}",
                    size = 15,
                    weight = FontWeight.SemiBold,
                    color = Palette.goldSoft,
                )
            }
            // FlowRow wraps the chips onto further lines when the roles do not fit one row,
            // keeping a 6dp gap horizontally and vertically.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) { SaturdayNightChips(night, roles, plan) }
        }
    }
}
