/*
 * Builds a comparator ordering work sessions by startTime, latest first.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.WorkSession

private fun ManagerViewModel.sortedByStartTimeDescending(): Comparator<WorkSession> {
    return compareByDescending { it.startTime }
}
