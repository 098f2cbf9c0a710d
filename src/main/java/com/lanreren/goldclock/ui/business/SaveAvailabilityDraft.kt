/*
 * Suspends while the view model's saveAvailability stores the given availability draft.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Availability

suspend fun saveAvailabilityDraft(
    model: EmployeeViewModel,
    draft: Availability,
) {
    model.saveAvailability(draft)
}
