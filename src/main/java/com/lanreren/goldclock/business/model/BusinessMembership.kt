package com.lanreren.goldclock.business.model

import kotlinx.serialization.Serializable

/**
 * A user's membership in a business right now (owner | approved | pending | rejected | removed).
 * Pairs a [Business] with its [BusinessMember] row and its [JoinRequest], if any. A pending join
 * counts only while the member row is not approved and its status changed before the join request.
 */
@Serializable
data class BusinessMembership(
    val business: Business,
    val member: BusinessMember? = null,
    val join: JoinRequest? = null,
    val isOwner: Boolean,
) {
    val id: String get() = business.id

    /**
     * Owners are approved even with no member row; a null member is not approved.
     */
    val isApproved: Boolean get() = isOwner || member?.isApproved == true

    val isPending: Boolean
        get() {
            if (isOwner) return false
            val j = join ?: return false
            if (j.status != JoinStatus.PENDING) return false
            // No member row yet means a pending join is pending outright.
            val m = member ?: return true
            // A member row counts as stale only if its status changed before the join request;
            // then the pending join wins. An approved row never yields pending.
            return m.status != MemberStatus.APPROVED && m.statusChangedAt.isBefore(j.requestedAt)
        }

    /**
     * Pending takes precedence, so a re-join after rejection shows as pending, not rejected.
     */
    val isRejected: Boolean get() = !isOwner && !isPending && member?.status == MemberStatus.REJECTED

    /** Removed from the business — only for non-owners without a pending join. */
    val isRemoved: Boolean get() = !isOwner && !isPending && member?.status == MemberStatus.REMOVED

    /** Roles for this membership — the business's roles for owners, otherwise the member's assigned roles. */
    val myRoles: List<String>
        get() = when {
            // Owners get every business role, not just assigned ones.
            isOwner -> business.roles
            else -> member?.assignedRoles.orEmpty()
        }

    /** Display name for the membership row — the join request's name first, then the member's. */
    val displayName: String get() = join?.displayName ?: member?.displayName.orEmpty()
}
