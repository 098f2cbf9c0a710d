package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.model.Shift

suspend fun clearReinforcementNeed(
    vm: ManagerViewModel,
    shift: Shift,
    needFrom: MutableState<java.time.Instant?>,
    needCounts: MutableState<Map<String, Int>?>
) {
    // Clear the need: no start time and no roles.
    vm.setReinforcementNeed(null, emptyList(), shift)
    // Local inputs are cleared whatever the call returned, unlike the set path.
    needFrom.value = null; needCounts.value = null
}
