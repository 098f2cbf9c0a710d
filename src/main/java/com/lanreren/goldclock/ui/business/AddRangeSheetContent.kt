package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

@Composable
fun ColumnScope.AddRangeSheet(
    state: ClockState,
    start: MutableState<Int>,
    end: MutableState<Int>,
    picking: MutableState<Int>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // List order sets each row's index: start is 0 and end is 1. Reordering these pairs
        // changes which value a tap on each row selects for editing in picking.
        listOf(
            state.s("מ-", "From") to start.value,
            state.s("עד", "To") to end.value,
        ).forEachIndexed { i, (lbl, value) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the label take the free width, pushing the value chip to the
                // row's far edge.
                Text(lbl, color = Palette.ivory, fontSize = 15.sp, modifier = Modifier.weight(1f))
                // Tapping writes this row's index into picking. remember(i) keeps one click lambda
                // per row across recompositions.
                LTRText(
                    addRangeSheetLabel(value),
                    size = 17, weight = FontWeight.SemiBold, color = Palette.goldSoft,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Palette.fill(0.08f))
                        .clickable(onClick = remember(i) { { picking.value = i } })
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
}
