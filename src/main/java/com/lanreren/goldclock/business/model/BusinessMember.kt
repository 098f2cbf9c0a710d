/*
 * Models one user's membership in a business as a serializable record, encoding instants with
 * IsoInstantSerializer. Derived properties answer approval, double-shift eligibility, level and
 * weekly hour limits from stored fields, and identity comes from the business and user IDs.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding.
 */
@Serializable
data class BusinessMember(
    val businessID: String,
    val businessName: String,
    val userRecordID: String,
    val displayName: String,
    val assignedRoles: List<String>,
    val status: MemberStatus,
    val isManager: Boolean,
    val maxWeeklyHours: Double,
    @Serializable(with = IsoInstantSerializer::class) val statusChangedAt: Instant,
    @Serializable(with = IsoInstantSerializer::class) val joinedAt: Instant,
    val creatorUserRecordName: String? = null,
    val lastModifiedUserRecordName: String? = null,
    @Serializable(with = IsoInstantSerializer::class) val modificationDate: Instant? = null,
    val doubleShifts: Boolean? = null,
    val levelValue: Int? = null,
) {
    /**
     * Members sharing businessID and userRecordID get the same id, whatever their other fields.
     */
    val id: String get() = recordName

    val isApproved: Boolean get() = status == MemberStatus.APPROVED

    /**
     * A null doubleShifts counts as false.
     */
    val canWorkDoubles: Boolean get() = doubleShifts == true

    // Falls back to STAFF when the level is unset or unknown.
    val level: StaffLevel get() = levelValue?.let(StaffLevel::of) ?: StaffLevel.STAFF

    // A non-positive member limit means the business-wide limit applies.
    fun effectiveMaxWeeklyHours(business: Business): Double =
        if (maxWeeklyHours > 0) maxWeeklyHours else business.maxWeeklyHours

    val recordName: String get() = RecordNames.member(businessID, userRecordID)
}
