/*
 * Orders shift requests newest first by resolvedAt, using createdAt wherever resolvedAt is null.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

private fun ManagerViewModel.sortedByResolvedOrCreatedAtDescending(): Comparator<ShiftRequest> {
    return compareByDescending { it.resolvedAt ?: it.createdAt }
}
