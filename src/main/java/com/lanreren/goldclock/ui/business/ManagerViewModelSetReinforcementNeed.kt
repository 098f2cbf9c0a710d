package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService
import java.time.Instant

/**
 * Records the reinforcement need starting at the given instant, then reloads shifts from the cache
 * into state.
 */
internal suspend fun ManagerViewModel.setReinforcementNeedAndRefresh(
    from: Instant,
    required: List<RoleRequirement>,
    shift: Shift,
) {
    ScheduleService.setReinforcementNeed(from, required, shift, business)
    // Runs only after the service call returns, so state reflects the stored change.
    set { it.copy(shifts = cachedShifts()) }
}
