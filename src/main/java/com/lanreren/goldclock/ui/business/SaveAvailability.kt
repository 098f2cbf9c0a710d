package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.service.AvailabilityService

/**
 * Saves through the service, then stores the returned copy as current state and drops this week's
 * draft, since the save went through.
 */
private suspend fun EmployeeViewModel.saveAvailability(availability: Availability) {
    val saved = AvailabilityService.save(availability, business)
    set { it.copy(availability = saved, availabilityDrafts = it.availabilityDrafts - availability.weekKey) }
}
