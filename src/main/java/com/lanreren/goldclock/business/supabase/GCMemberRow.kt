package com.lanreren.goldclock.business.supabase

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.IsoInstantSerializer
import com.lanreren.goldclock.business.model.MemberStatus
import java.time.Instant
import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Rows
// ---------------------------------------------------------------------------

@Serializable
data class GCMemberRow(
    val business_id: String,
    val user_id: String,
    val display_name: String? = null,
    val assigned_roles: List<String> = emptyList(),
    val status: String,
    val is_manager: Boolean = false,
    val max_weekly_hours: Double? = null,
    val can_work_doubles: Boolean = false,
    val level: Int = 1,
    @Serializable(with = IsoInstantSerializer::class) val joined_at: Instant? = null,
    @Serializable(with = IsoInstantSerializer::class) val status_changed_at: Instant? = null,
) {
    /**
     * Unknown status strings fall back to APPROVED. statusChangedAt takes status_changed_at and
     * joinedAt takes joined_at, and a missing time becomes Instant.now(), so repeated calls
     * on one row can give different times. ownerID fills both creator and last modifier. A null
     * display_name becomes "" and a null max_weekly_hours becomes 0.0, so these read the same as a
     * stored empty name or zero.
     */
    fun model(businessName: String = "", ownerID: String? = null): BusinessMember = BusinessMember(
        businessID = business_id,
        businessName = businessName,
        userRecordID = user_id,
        displayName = display_name ?: "",
        assignedRoles = assigned_roles,
        status = MemberStatus.entries.firstOrNull { it.raw == status } ?: MemberStatus.APPROVED,
        isManager = is_manager,
        maxWeeklyHours = max_weekly_hours ?: 0.0,
        statusChangedAt = status_changed_at ?: Instant.now(),
        joinedAt = joined_at ?: Instant.now(),
        creatorUserRecordName = ownerID,
        lastModifiedUserRecordName = ownerID,
        modificationDate = status_changed_at,
        doubleShifts = can_work_doubles,
        levelValue = level,
    )
}
