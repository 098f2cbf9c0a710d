package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.service.BusinessRouter

/**
 * Immutable hub state; each change replaces the whole value with a copy.
 */
data class HubState(
    val path: List<HubRoute> = emptyList(),
    val isBusy: Boolean = false,
    val error: BusinessError? = null,
    val toast: String? = null,
    /** Join form state. */
    val codeText: String = "",
    val foundInvite: Invite? = null,
    val joinName: String = LocalUser.displayName,
    val joinPhone: String = "",
    val joinBusiness: Business? = null,
    /** Create form state. */
    val newName: String = "",
    val newCategory: String = "",
    val newCity: String = "",
    val newRoles: List<String> = emptyList(),
    /** A join code waiting to be submitted. */
    val pendingJoinCode: String? = null,
    val pendingDestination: BusinessRouter.Destination? = null,
    /** The business this user has just created, until its screen takes it. */
    val justCreatedBusinessID: String? = null,
    /** Business id whose setup flow was requested. */
    val setupBusinessID: String? = null,
) {
    /**
     * Needs a name that is not just whitespace and at least one role; category and city are
     * optional.
     */
    val canCreate: Boolean
        get() = newName.trim().isNotEmpty() && newRoles.isNotEmpty()

    /**
     * Lookup is enabled only once the typed code passes the Invite format check.
     */
    val canLookup: Boolean
        get() = Invite.isValidCode(codeText)

    /**
     * Joining needs a found invite and a non-blank name; phone may stay empty.
     */
    val canJoin: Boolean
        get() = foundInvite != null && joinName.trim().isNotEmpty()
}
