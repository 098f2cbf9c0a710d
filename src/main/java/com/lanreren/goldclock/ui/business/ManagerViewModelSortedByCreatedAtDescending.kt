/*
 * Builds a comparator that orders shift requests newest first by createdAt.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

private fun ManagerViewModel.sortedByCreatedAtDescending(): Comparator<ShiftRequest> {
    return compareByDescending { it.createdAt }
}
