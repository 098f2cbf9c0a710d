/*
 * Saves a reinforcement need for the shift from a start time with its role requirements.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift

suspend fun setReinforcementNeedAndReset(
    vm: ManagerViewModel,
    from: java.time.Instant,
    req: List<RoleRequirement>,
    shift: Shift,
    needFrom: MutableState<java.time.Instant?>,
    needCounts: MutableState<Map<String, Int>?>
) {
    // The pending start time and role counts are cleared only on success, so after a failure both
    // holders keep their values.
    if (vm.setReinforcementNeed(from, req, shift)) { needFrom.value = null; needCounts.value = null }
}
