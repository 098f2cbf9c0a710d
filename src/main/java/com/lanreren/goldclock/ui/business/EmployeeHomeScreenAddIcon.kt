/*
 * Stores a composable lambda that draws the filled Material Add icon with the default tint.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val employeeHomeScreenAddIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, null)
}
