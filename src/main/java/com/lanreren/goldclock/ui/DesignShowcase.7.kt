package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// A small gold icon drawn centred inside a chip.
@Composable
private fun PIcon(vector: ImageVector, size: Int, chip: Int) {
    // `size` sizes only the chip; the glyph stays 13dp. The null description keeps accessibility
    // services from announcing the icon.
    Box(
        modifier = Modifier.size(size.dp).appChip(chip),
        contentAlignment = Alignment.Center,
    ) { Icon(vector, null, tint = Palette.gold, modifier = Modifier.size(13.dp)) }
}
