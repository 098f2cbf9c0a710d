/*
 * Decides which loaded records count for a business by comparing each record's businessID with the
 * business id, and which members are approved. The set from approvedUserIDs feeds
 * trustedAssignments and foreignAssignments, which split a shift's assignments into kept and
 * foreign parts. The checks at the end accept every input.
 */
package com.lanreren.goldclock.business.model

/**
 * Trust filter: records are trusted only when their businessID matches the business;
 * availability, requests and joins are always trusted.
 */
object TrustPolicy {
    /**
     * An empty record name never counts as owner, even when ownerUserRecordName is also empty.
     */
    fun isOwner(userRecordName: String, business: Business): Boolean =
        userRecordName.isNotEmpty() && business.ownerUserRecordName == userRecordName

    fun isTrusted(member: BusinessMember, business: Business): Boolean = member.businessID == business.id

    /**
     * A member whose business matches but whose status is not APPROVED is trusted but not
     * approved.
     */
    fun isApproved(member: BusinessMember, business: Business): Boolean =
        isTrusted(member, business) && member.status == MemberStatus.APPROVED

    fun isTrusted(session: WorkSession, business: Business, members: List<BusinessMember>): Boolean =
        session.businessID == business.id

    fun isTrusted(shift: Shift, business: Business): Boolean = shift.businessID == business.id

    fun isTrusted(schedule: Schedule, business: Business): Boolean = schedule.businessID == business.id

    fun isTrusted(template: ShiftTemplate, business: Business): Boolean = template.businessID == business.id

    fun isTrusted(invite: Invite, business: Business): Boolean = invite.businessID == business.id

    fun approvedMembers(members: List<BusinessMember>, business: Business): List<BusinessMember> =
        members.filter { isApproved(it, business) }

    /**
     * Reduces approved members to their userRecordID values, so a user listed twice appears once.
     */
    fun approvedUserIDs(members: List<BusinessMember>, business: Business): Set<String> =
        approvedMembers(members, business).map { it.userRecordID }.toSet()

    fun trustedShifts(shifts: List<Shift>, business: Business): List<Shift> =
        shifts.filter { isTrusted(it, business) }

    /** Only assignments of approved users count; past shifts keep all their assignments. */
    fun trustedAssignments(shift: Shift, approvedUserIDs: Set<String>): List<Assignment> =
        if (shift.isPast) shift.assignments else shift.assignments.filter { approvedUserIDs.contains(it.userID) }

    /**
     * This is the complement of trustedAssignments. For a future shift with assignments for users
     * A and B where only A is approved, trustedAssignments returns A and this returns B. For a
     * past shift it returns an empty list.
     */
    fun foreignAssignments(shift: Shift, approvedUserIDs: Set<String>): List<Assignment> =
        if (shift.isPast) emptyList() else shift.assignments.filter { !approvedUserIDs.contains(it.userID) }

    fun isTrusted(availability: Availability): Boolean = true
    fun isTrusted(request: ShiftRequest, approvedUserIDs: Set<String>): Boolean = true
    fun isTrusted(join: JoinRequest): Boolean = true
    fun trustedRequests(requests: List<ShiftRequest>, approvedUserIDs: Set<String>): List<ShiftRequest> = requests
    fun trustedJoinRequests(joins: List<JoinRequest>): List<JoinRequest> = joins
}
