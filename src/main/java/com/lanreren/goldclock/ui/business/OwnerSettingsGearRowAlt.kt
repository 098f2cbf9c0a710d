/*
 * Row variant with the same behavior: the gear sets the overlay state to Settings, and its click
 * lambda is remembered across recompositions.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.OwnerSettingsGearRowAlt(
    overlay: MutableState<OwnerOverlay>,
) {
    val openSettings = remember { { overlay.value = OwnerOverlay.Settings } }
    OwnerGear(openSettings)
}
