/*
 * Stores a composable lambda that draws the filled Material PanTool icon, tinted with Palette.red.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanreren.goldclock.ui.Palette

internal val chatScreensPanToolIcon: @Composable () -> Unit = {
    Icon(Icons.Default.PanTool, null, tint = Palette.red)
}
