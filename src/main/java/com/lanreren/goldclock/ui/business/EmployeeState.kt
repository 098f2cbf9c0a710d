package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import java.time.Instant

/**
 * State for a single business the current user belongs to, viewed as an employee.
 */
data class EmployeeState(
    val membership: BusinessMembership,
    val weekStart: Instant,
    /** Key of the selected day, or null when no day is selected. */
    val selectedDayKey: String? = null,
    val schedule: Schedule? = null,
    val shifts: List<Shift> = emptyList(),
    val myShifts: List<Shift> = emptyList(),
    val requests: List<ShiftRequest> = emptyList(),
    val members: List<BusinessMember> = emptyList(),
    val myAvailability: Availability? = null,
    val isLoading: Boolean = false,
    val isBusy: Boolean = false,
    val error: BusinessError? = null,
    val loadError: BusinessError? = null,
    val toast: String? = null,
    /** Availability drafts, keyed by string. */
    val availabilityDrafts: Map<String, Availability> = emptyMap(),
)
