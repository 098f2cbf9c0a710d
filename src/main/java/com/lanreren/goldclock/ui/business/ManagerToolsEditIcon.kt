/*
 * Stores a composable lambda that draws the filled Material Edit icon with the default tint.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val managerToolsEditIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, null)
}
