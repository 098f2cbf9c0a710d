/*
 * Builds a comparator ordering business members by statusChangedAt, most recent first.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.BusinessMember

private fun ManagerViewModel.sortedByStatusChangedAtDescending(): Comparator<BusinessMember> {
    return compareByDescending { it.statusChangedAt }
}
