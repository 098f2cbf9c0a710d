/*
 * Draws the hub list's trailing action buttons. The first is a round refresh button that launches
 * bootstrapSyncIfNeeded in the given scope, and it shows a small gold spinner in place of its icon
 * while isBootstrapping is true. The second is an add button, drawn only when at least one
 * membership exists, which opens a dropdown of HubMenuItems. The dropdown's open flag lives in the
 * caller-owned menu state. The add button sets it to true, dismissing the menu clears it, and
 * picking an item in HubMenuItems clears it again.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircleOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Refresh button and join/create business menu shown in the hub list. */
@Composable
internal fun RowScope.HubListActions(
    scope: CoroutineScope,
    memberships: List<BusinessMembership>,
    isBootstrapping: Boolean,
    menu: MutableState<Boolean>,
    hub: BusinessHubViewModel,
    canCreate: Boolean,
    state: ClockState,
) {
    // Remembered per scope so recomposition reuses one click lambda. Each tap starts a new
    // coroutine, and taps are still accepted while isBootstrapping is true.
    val refresh: () -> Unit = remember(scope) { { scope.launch { bootstrapSyncIfNeeded() } } }
    Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = refresh), contentAlignment = Alignment.Center) {
        if (isBootstrapping) CircularProgressIndicator(Modifier.size(18.dp), color = Palette.gold, strokeWidth = 2.dp)
        else Icon(Icons.Default.Refresh, contentDescription = null, tint = Palette.gold)
    }
    if (memberships.isNotEmpty()) {
        // The outer Box holds both the add button and the DropdownMenu, so the menu is anchored to
        // that button.
        Box {
            val openMenu = remember { { menu.value = true } }
            Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = openMenu), contentAlignment = Alignment.Center) {
                Icon(Icons.Default.AddCircleOutline, contentDescription = null, tint = Palette.gold)
            }
            val closeMenu = remember { { menu.value = false } }
            // Whether the menu is expanded is read from the shared menu state, so any writer of
            // menu.value, including the item handlers, opens or closes it.
            DropdownMenu(expanded = menu.value, onDismissRequest = closeMenu) {
                HubMenuItems(hub, canCreate, state, menu)
            }
        }
    }
}
