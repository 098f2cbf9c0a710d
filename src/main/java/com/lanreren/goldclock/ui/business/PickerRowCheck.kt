/*
 * Marks the selected picker row with a check icon.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun PickerRowCheck(index: Int, selection: Int) {
    // The icon has no content description, and unselected rows draw nothing.
    if (index == selection) Icon(Icons.Default.Check, null)
}
