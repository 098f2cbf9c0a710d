/*
 * Draws one tappable text chip per reason in a flow row. The shared reasonState holds the index of
 * the chosen chip, or null when no chip is chosen.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.ui.Palette

/** Selection chips for the report reason; tapping again clears the selection. */
@OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ReasonChips(
    reasons: List<Pair<String, String>>, // Text pairs for s()
    reasonState: MutableState<Int?>,
) {
    // The selection is stored by list position, so reordering the reasons changes which chip a
    // stored index points to.
    reasons.forEachIndexed { i, (first, second) ->
        val on = reasonState.value == i
        // The click reads the on value from this composition. Tapping the active chip writes null
        // and tapping another chip replaces the index, so at most one chip is gold.
        Text(s(first, second),
            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                .background(if (on) Palette.gold else Palette.fill(0.08f))
                .clickable { reasonState.value = if (on) null else i }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (on) Palette.onAccent else Palette.ivory, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
