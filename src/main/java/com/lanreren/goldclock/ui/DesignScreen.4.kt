package com.lanreren.goldclock.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Returns the first [count] items, except that a selected item lying beyond them is moved to
 *  the front, followed by the first `count - 1` items. */
private fun <T> chooserPreview(items: List<T>, selected: (T) -> Boolean, count: Int): List<T> {
    val changedAt = items.indexOfFirst { selected(it) }
    // A selected item already among the first count is shown in place. One beyond them replaces
    // the last slot. For example, with items a–f, count 4 and e selected, the result is [e, a, b,
    // c], so the selection stays visible at the same length.
    if (changedAt < 0 || changedAt < count) return items.take(count)
    return listOf(items[changedAt]) + items.take(count - 1)
}

@Composable
private fun PaletteButton(palette: AppPalette, compact: Boolean, detailed: Boolean, premium: Boolean = false, onClick: () -> Unit) {
    // Compared by key, not by instance, so an equal palette built elsewhere still counts as
    // current.
    val isCurrent = Palette.palette.key == palette.key
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // Premium palettes carry a small badge in the swatch's top-end corner.
        Box(modifier = (if (isCurrent) Modifier.border(2.5.dp, Palette.gold, RoundedCornerShape(if (compact) 17.dp else 20.dp)) else Modifier).padding(3.dp), contentAlignment = Alignment.TopStart) {
            PaletteSwatch(palette, Palette.isGlass, if (compact) 52 else 64)
            if (premium) PremiumBadge(Modifier.align(Alignment.TopEnd).padding(2.dp))
        }
        Text(palette.name(detailed), color = if (isCurrent) Palette.ivory else Palette.dim, fontSize = 12.sp, fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, modifier = Modifier.fillMaxWidth(), color = Palette.dim, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
}
