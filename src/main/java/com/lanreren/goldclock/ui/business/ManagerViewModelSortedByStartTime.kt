/*
 * Builds a comparator ordering work sessions by startTime, earliest first.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.WorkSession

private fun ManagerViewModel.sortedByStartTime(): Comparator<WorkSession> {
    return compareBy { it.startTime }
}
