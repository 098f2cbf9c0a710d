/*
 * Draws a 24dp round marker that shows a gold filled check when selected, or else an outlined
 * circle tinted with Palette.soft(0.3f).
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.ui.Palette

@Composable
private fun SwapRequestSheetSelectionIcon(selected: Boolean) {
    // The icon and its tint both switch on the same flag. The null description means accessibility
    // services do not announce the marker.
    Icon(
        if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
        null,
        Modifier.size(24.dp),
        tint = if (selected) Palette.gold else Palette.soft(0.3f)
    )
}
