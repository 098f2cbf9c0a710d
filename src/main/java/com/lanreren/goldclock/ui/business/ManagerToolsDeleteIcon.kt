/*
 * Stores a composable lambda that draws the filled Material Delete icon, tinted with Palette.red.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanreren.goldclock.ui.Palette

internal val managerToolsDeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, null, tint = Palette.red)
}
