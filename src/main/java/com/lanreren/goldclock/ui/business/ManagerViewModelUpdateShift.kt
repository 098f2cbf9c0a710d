package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.ScheduleService
import java.time.Instant

/**
 * Saves every editable field of the shift in one call, then refreshes shifts from the cache.
 */
internal suspend fun ManagerViewModel.updateShift(
    shift: Shift,
    start: Instant,
    end: Instant,
    breakMinutes: Int,
    note: String,
    label: String,
    requirements: List<RoleRequirement>,
) {
    ScheduleService.updateShift(
        shift,
        business,
        start,
        end,
        breakMinutes,
        note,
        label,
        requirements,
    )
    // Refresh waits for the update, so a failure leaves state untouched.
    set { it.copy(shifts = cachedShifts()) }
}
