/*
 * Supplies the entries of the hub's add menu. A join item is always shown, and a create item is
 * shown only when canCreate is true. Each entry has a gold icon and a label built by passing a
 * Hebrew and an English string to state.s. Choosing an entry first sets the shared menu flag to
 * false, which closes the dropdown, and then pushes the matching HubRoute onto the hub view model.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddBusiness
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

@Composable
internal fun ColumnScope.HubMenuItems(
    hub: BusinessHubViewModel,
    canCreate: Boolean,
    state: ClockState,
    menu: MutableState<Boolean>,
) {
    // Both steps run in one click handler. The lambda is remembered per hub, so passing a
    // different view model rebuilds it.
    val joinAction = remember(hub) { { menu.value = false; hub.push(HubRoute.JoinBusiness) } }
    DropdownMenuItem(
        text = { hubMenuJoinText(state) },
        onClick = joinAction,
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.QrCodeScanner,
                contentDescription = null,
                tint = Palette.gold,
            )
        },
    )
    // When canCreate is false the menu holds only the join entry.
    if (canCreate) {
        val createAction = remember(hub) { { menu.value = false; hub.push(HubRoute.CreateBusiness) } }
        DropdownMenuItem(
            text = { hubMenuCreateText(state) },
            onClick = createAction,
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.AddBusiness,
                    contentDescription = null,
                    tint = Palette.gold,
                )
            },
        )
    }
}

/**
 * The label depends on the given ClockState, so a different state can change the text shown.
 */
@Composable
internal fun hubMenuJoinText(state: ClockState) = Text(state.s("הצטרפות לעסק", "Join a business"))

@Composable
internal fun hubMenuCreateText(state: ClockState) = Text(state.s("עסק חדש", "New business"))
