/*
 * Empty state with a groups icon for when there are no approved members, saying that their weekly
 * availability will show here.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.clock.ClockState

@Composable
internal fun ColumnScope.TeamAvailabilityNoMembers(s: ClockState) {
    // The title and body are each passed to s.s as a Hebrew string, then an English string.
    BizEmptyState(Icons.Default.Groups,
        s.s("אין עובדים מאושרים", "No approved members"),
        s.s("אחרי שתאשר עובדים, האילוצים שהם מגישים לכל שבוע יופיעו כאן.", "Once you approve members, the availability they submit for each week shows here."))
}
