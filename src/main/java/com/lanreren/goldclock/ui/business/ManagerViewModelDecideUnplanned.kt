package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.WorkSession
import com.lanreren.goldclock.business.service.AttendanceService

/**
 * Applies the approve or reject decision, then reloads the whole model from cache.
 */
internal suspend fun ManagerViewModel.decideUnplanned(
    session: WorkSession,
    approve: Boolean
) {
    AttendanceService.decideUnplanned(session, approve, business)
    reloadFromCache()
}
