/*
 * Draws one choice row for a swap request: a hand icon, a bold title with a dimmed subtitle that
 * names member.displayName, and a trailing selection marker. The marker reads
 * exchangeShiftIdDelegate and shows as chosen only while its value is null. The composable only
 * reads that state and never writes it, so the caller owns it and must change it for the marker to
 * flip.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

@Composable
private fun ColumnScope.SwapRequestSheetBizCardContent(
    state: ClockState,
    member: BusinessMember,
    exchangeShiftIdDelegate: MutableState<String?>,
) {
    // Spacing of 12dp separates the icon, the text column and the marker.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Filled.PanTool, null,
            Modifier.size(22.dp), tint = Palette.gold
        )
        // Weight 1f lets the text take all leftover width, which pushes the marker to the row's
        // trailing edge.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                state.s("\u05d1\u05dc\u05d9 \u05ea\u05de\u05d5\u05e8\u05d4", "Nothing in exchange"),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = Palette.ivory
            )
            // Alpha 0.5 dims the subtitle below the title, and the member's name is put into both
            // strings passed to state.s.
            Text(
                state.s(
                    "${member.displayName} \u05e4\u05e9\u05d5\u05d8 \u05d9\u05d9\u05e7\u05d7/\u05ea\u05d9\u05e7\u05d7 \u05d0\u05ea \u05d4\u05de\u05e9\u05de\u05e8\u05ea \u05e9\u05dc\u05da",
                    "${member.displayName} simply takes your shift"
                ),
                fontSize = 12.sp,
                color = Palette.ivory.copy(alpha = 0.5f)
            )
        }
        // Selected when no exchange shift has been chosen
        Icon(
            if (exchangeShiftIdDelegate.value == null) Icons.Filled.CheckCircle
            else Icons.Outlined.Circle,
            null,
            Modifier.size(24.dp),
            tint = if (exchangeShiftIdDelegate.value == null) Palette.gold
            else Palette.soft(0.3f)
        )
    }
}
