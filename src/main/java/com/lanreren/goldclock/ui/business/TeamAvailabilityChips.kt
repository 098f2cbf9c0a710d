/*
 * Renders one warning chip per unavailable range of an availability, labelled with the short
 * weekday name and the time range. When a day is selected, chips whose range starts on another day
 * are dimmed.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.BidiText
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.ui.Palette

@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.TeamAvailabilityChips(
    availability: Availability,
    calendar: BusinessCalendar,
    selectedDayKey: String?,
    en: Boolean,
) {
    // Sorting by start keeps the chips in time order whatever order the list holds; an empty list
    // renders nothing.
    availability.unavailableRanges.sortedBy { it.start }.forEach { period ->
        // Ranges on days other than the selected one are dimmed
        val dim = selectedDayKey != null && selectedDayKey != calendar.dayKey(period.start)
        // Dimmed chips drop to 0.35 alpha, while the rest stay fully opaque.
        Box(modifier = Modifier.alpha(if (dim) 0.35f else 1f), contentAlignment = Alignment.TopStart) {
            BizChip(
                calendar.weekdayName(period.start, en, short = true) + " " +
                    BidiText.strip(calendar.timeRangeString(period.start, period.end)),
                Palette.warn, false, Icons.Default.Schedule,
            )
        }
    }
}
