package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.service.AttendanceService
import java.time.Instant

/**
 * A null end passes through to the service unchanged, and removed marks the session for removal.
 */
internal suspend fun ManagerViewModel.editSession(
    session: WorkSession,
    start: Instant,
    end: Instant?,
    removed: Boolean
) {
    AttendanceService.managerEdit(session, start, end, removed, business)
    // Reloads the whole model from cache after the edit so state shows the change.
    reloadFromCache()
}
