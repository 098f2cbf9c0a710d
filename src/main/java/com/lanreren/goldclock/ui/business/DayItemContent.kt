/*
 * Draws one tappable day chip for a horizontal day list. It takes the key at the given index,
 * turns it into a date through vm.cal, and shows the weekday name above a short date. Which day is
 * selected lives in the shared dayKey state. Each chip compares its own key with dayKey to choose
 * gold-on-ink or ivory-on-faint colors, and a tap writes its key back, so the highlight moves
 * across all the chips that read dayKey.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

internal class DayItemContent(
    private val keys: List<String>,
    private val vm: ManagerViewModel,
    private val dayKey: MutableState<String>,
    private val state: ClockState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val key = keys[index]
        // A chip is selected when its key equals dayKey, so at most one distinct key shows as
        // selected.
        val selected = key == dayKey.value
        // The non-null assertion throws if vm.cal.date cannot resolve a key, so every entry in
        // keys must be a key that vm.cal understands.
        val date = vm.cal.date(key)!!
        Column(
            Modifier.clip(RoundedCornerShape(12.dp))
                .background(
                    if (selected) Palette.gold
                    else Palette.fill(0.05f)
                )
                .clickable {
                    // Writing the shared state recomposes every chip that reads dayKey, which
                    // moves the gold highlight to this one.
                    dayKey.value = key
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weekday label's color switches with selection so it stays readable on the gold
            // background.
            Text(
                vm.cal.weekdayName(
                    date,
                    state.isEnglish,
                    true,
                ),
                color = if (selected) Palette.ink else Palette.ivory,
                fontSize = 10.sp,
            )
            // The short date uses the same selection-based color, a larger size and a heavier
            // weight than the weekday above it.
            LTRText(
                vm.cal.shortDate(date),
                13,
                FontWeight.SemiBold,
                if (selected) Palette.ink else Palette.ivory,
            )
        }
    }

}
