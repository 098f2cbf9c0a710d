/*
 * Stores a composable lambda that draws the filled Material LinkOff icon, tinted with Palette.red.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.lanreren.goldclock.ui.Palette

internal val employeeHomeScreenLinkOffIcon: @Composable () -> Unit = {
    Icon(Icons.Default.LinkOff, null, tint = Palette.red)
}
