/*
 * Immutable snapshot of a manager's view of one business membership: the week shown, its schedule
 * and shifts, the team, join and shift requests, availability, templates, invite and work
 * sessions, plus loading flags, errors and a toast message. As a data class, it changes only by
 * copying with new field values.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.Schedule
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.model.WorkSession
import java.time.Instant

/**
 * Only membership and weekStart lack defaults, so a fresh state starts with empty lists and sets,
 * a null schedule, invite and errors, an IDLE invite load and every Boolean flag false.
 */
data class ManagerState(
    val membership: BusinessMembership,
    val weekStart: Instant,
    val selectedDayKey: String? = null,
    val schedule: Schedule? = null,
    val shifts: List<Shift> = emptyList(),
    val members: List<BusinessMember> = emptyList(),
    val joins: List<JoinRequest> = emptyList(),
    val requests: List<ShiftRequest> = emptyList(),
    // Staff availability.
    val availability: List<Availability> = emptyList(),
    val templates: List<ShiftTemplate> = emptyList(),
    val invite: Invite? = null,
    val inviteLoad: LoadState = LoadState.IDLE,
    val sessions: List<WorkSession> = emptyList(),
    val loadingMonths: Set<Instant> = emptySet(),
    val isLoading: Boolean = false,
    val isBusy: Boolean = false,
    val isFilling: Boolean = false,
    val error: BusinessError? = null,
    // Data load failure; kept apart from [error].
    val loadError: BusinessError? = null,
    val toast: String? = null,
)
