/*
 * Drives the business hub screen from one HubState flow, which holds the navigation path, form
 * fields, busy flag, error and toast, with changes applied through set. Router destinations enter
 * through handle. Depending on the case, it opens a manager or employee page from the synced
 * membership, parks a join code until sign-in, or forces a bootstrap and checks again. The suspend
 * actions createBusiness, lookupCode, join and withdraw raise isBusy, call BusinessService, reload
 * memberships through the sync coordinator, and store failures as a mapped error. Join depends on
 * lookupCode having filled foundInvite first.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.business.supabase.SupabaseService

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** מנהל את מסך ה-Hub של העסקים — ניווט לפי ה-router, יצירת עסק והצטרפות בקוד. */
class BusinessHubViewModel : ViewModel() {

    private val sync get() = BusinessSyncCoordinator

    val state = MutableStateFlow(HubState())

    /**
     * Kept apart from HubState.justCreatedBusinessID and consumed once by takeJustCreated.
     */
    private var createdBusinessID: String? = null

    /**
     * Holds the timer that clears the current toast, so show can cancel it and an older timer
     * never clears a newer message early.
     */
    private var toastJob: Job? = null

    /**
     * MutableStateFlow.update retries the lambda on concurrent writes, so change may run more than
     * once and should only build a copy.
     */
    fun set(change: (HubState) -> HubState) {
        state.update(change)
    }

    /**
     * The path acts as a stack; pop on an empty path leaves it empty because dropLast(1) returns
     * an empty list.
     */
    fun push(route: HubRoute) = set { it.copy(path = it.path + route) }
    fun pop() = set { it.copy(path = it.path.dropLast(1)) }

    /** ה-router הצביע על יעד */
    fun handle(destination: BusinessRouter.Destination) {
        when (destination) {
            BusinessRouter.Destination.Hub -> set { it.copy(path = emptyList()) }

            is BusinessRouter.Destination.Join -> {
                val code = destination.code
                set { it.copy(codeText = code, foundInvite = null) }
                // Empty code: a signed-out user stays at the root with pendingJoinCode set to "",
                // which is non-null, so useWaitingJoinCode later opens the join screen; a
                // signed-in user goes there with no lookup.
                if (code.isEmpty()) {
                    if (!AuthService.isSignedIn) set { it.copy(path = emptyList(), pendingJoinCode = "") }
                    else set { it.copy(path = listOf(HubRoute.JoinBusiness)) }
                } else if (!AuthService.isSignedIn) {
                    // The code waits here until sign-in, when useWaitingJoinCode replays it.
                    set { it.copy(path = emptyList(), pendingJoinCode = code) }
                } else {
                    set { it.copy(path = listOf(HubRoute.JoinBusiness)) }
                    // lookupCode reads codeText from state, which was already set above.
                    viewModelScope.launch { lookupCode() }
                }
            }

            else -> {
                // יעד של עסק: בעלים או חבר מאושר → דוחפים את העמוד; חבר שלא אושר →
                // נשארים ב-Hub; אין חברות → bootstrap נוסף ובדיקה חוזרת כל עוד
                // pendingDestination עדיין מצביע על אותו יעד.
                val businessID = destination.businessIDOrNull ?: return
                // Recorded so the bootstrap coroutine and takeDestination can tell whether this
                // destination is still the current one.
                set { it.copy(pendingDestination = destination) }
                val member = sync.membership(businessID)
                // Ownership is tested first, so an owner gets the Manager page even when
                // isApproved is false.
                if (member != null && (member.isOwner || member.isApproved)) {
                    set { it.copy(path = listOf(if (member.isOwner) HubRoute.Manager(businessID) else HubRoute.Employee(businessID))) }
                } else if (member != null) {
                    // A member who is not yet approved stays at the root, and the destination is
                    // dropped.
                    set { it.copy(path = emptyList(), pendingDestination = null) }
                } else {
                    set { it.copy(path = emptyList()) }
                    viewModelScope.launch {
                        sync.bootstrapIfNeeded(force = true)
                        // If handle, takeDestination or open replaced pendingDestination while
                        // bootstrap ran, this result is stale and is discarded.
                        if (state.value.pendingDestination != destination) return@launch
                        val again = sync.membership(businessID)
                        if (again != null && (again.isOwner || again.isApproved)) {
                            set { it.copy(path = listOf(if (again.isOwner) HubRoute.Manager(businessID) else HubRoute.Employee(businessID))) }
                        } else {
                            // Still no access after the forced bootstrap, so the destination is
                            // dropped and the path stays empty.
                            set { it.copy(pendingDestination = null) }
                        }
                    }
                }
            }
        }
        // Runs as soon as the branch is chosen, before any launched bootstrap finishes.
        BusinessRouter.pending.value = null
    }

    /** מחזיר true פעם אחת בלבד עבור העסק שנוצר זה עתה. */
    fun takeJustCreated(businessID: String): Boolean {
        // Example: after createBusiness sets "b1", the first takeJustCreated("b1") returns true
        // and the second returns false.
        if (createdBusinessID != businessID) return false
        createdBusinessID = null
        return true
    }

    /** מחזיר את היעד הממתין של העסק פעם אחת בלבד, ומנקה אותו. */
    fun takeDestination(businessID: String): BusinessRouter.Destination? {
        // A pending destination for a different business is left untouched, and null is returned.
        val destination = state.value.pendingDestination?.takeIf { it.businessIDOrNull == businessID } ?: return null
        set { it.copy(pendingDestination = null) }
        return destination
    }

    fun open(membership: BusinessMembership) {
        // Unlike handle, open appends to the current path rather than replacing it.
        val route = if (membership.isOwner) HubRoute.Manager(membership.id)
        else HubRoute.Employee(membership.id)
        set { it.copy(path = it.path + route, pendingDestination = null) }
    }

    // יצירת עסק

    suspend fun createBusiness(): Boolean {
        set { it.copy(isBusy = true) }
        return try {
            // The form fields are read once, before the network call.
            val value = state.value
            val membership = BusinessService.createBusiness(
                name = value.newName, category = value.newCategory, city = value.newCity, roles = value.newRoles,
            )
            set { it.copy(justCreatedBusinessID = membership.id) }
            createdBusinessID = membership.id
            sync.adopt(membership)
            sync.reloadMemberships()
            // The form is cleared and the path replaced only after creation and the reload
            // succeed.
            set {
                it.copy(
                    newName = "", newCategory = "", newCity = "", newRoles = emptyList(),
                    path = listOf(HubRoute.Manager(membership.id)),
                )
            }
            show(if (isEnglish) "Business created 🎉" else "העסק נוצר 🎉")
            true
        } catch (e: Exception) {
            // Any failure, including one from the sync calls, becomes the error, and the form
            // fields are kept.
            set { it.copy(error = SupabaseService.map(e)) }
            false
        } finally {
            set { it.copy(isBusy = false) }
        }
    }

    /** משתמש בקוד הצטרפות שהמתין עד שהמשתמש התחבר */
    fun useWaitingJoinCode() {
        val code = state.value.pendingJoinCode
        if (code == null || !AuthService.isSignedIn) return
        // Cleared before handle runs, so a second call cannot replay the same code.
        set { it.copy(pendingJoinCode = null) }
        handle(BusinessRouter.Destination.Join(code))
    }

    // הצטרפות בקוד

    suspend fun lookupCode() {
        // Fails fast with InvalidCode, with no network call and no busy flag.
        if (!state.value.canLookup) { set { it.copy(error = BusinessError.InvalidCode) }; return }
        set { it.copy(isBusy = true) }
        try {
            val invite = BusinessService.lookupInvite(state.value.codeText)
            val business = BusinessService.fetchBusiness(invite.businessID)
            // With no known user the ownership check is skipped; an owner hitting their own code
            // throws OwnBusiness, which the catch turns into the error.
            sync.me?.let { me ->
                if (TrustPolicy.isOwner(me, business)) throw BusinessError.OwnBusiness
            }
            set {
                it.copy(
                    foundInvite = invite,
                    joinBusiness = business,
                    joinName = it.joinName.ifEmpty { LocalUser.displayName },
                )
            }
        } catch (e: Exception) {
            // Clearing the invite makes join return false until a lookup succeeds.
            set { it.copy(error = SupabaseService.map(e), foundInvite = null, joinBusiness = null) }
        } finally {
            set { it.copy(isBusy = false) }
        }
    }

    suspend fun join(): Boolean {
        // Without a found invite, join returns false and leaves isBusy untouched.
        val invite = state.value.foundInvite ?: return false
        set { it.copy(isBusy = true) }
        return try {
            val membership = BusinessService.requestJoin(
                invite = invite, name = state.value.joinName, phone = state.value.joinPhone,
            )
            sync.reloadMemberships()
            resetJoin()
            set { it.copy(path = emptyList()) }
            show(
                if (membership.isApproved) {
                    if (isEnglish) "You're in!" else "אתה בפנים!"
                } else {
                    if (isEnglish) "Request sent — waiting for approval" else "הבקשה נשלחה — ממתין לאישור המנהל"
                },
            )
            true
        } catch (e: Exception) {
            set { it.copy(error = SupabaseService.map(e)) }
            false
        } finally {
            set { it.copy(isBusy = false) }
        }
    }

    fun resetJoin() {
        set {
            // joinName is deliberately kept, so the next lookup reuses what the user typed.
            it.copy(codeText = "", foundInvite = null, joinBusiness = null, joinPhone = "")
        }
    }

    /** ביטול בקשת הצטרפות שממתינה לאישור */
    suspend fun withdraw(membership: BusinessMembership) {
        set { it.copy(isBusy = true) }
        try {
            BusinessService.withdrawJoin(membership)
            sync.reloadMemberships()
            show(if (isEnglish) "Request withdrawn" else "הבקשה בוטלה")
        } catch (e: Exception) {
            // withdraw returns nothing, so callers learn of failure only through the error in
            // state.
            set { it.copy(error = SupabaseService.map(e)) }
        } finally {
            set { it.copy(isBusy = false) }
        }
    }

    fun show(text: String) {
        // Example: show A at 0 s and B at 1 s; A's timer is cancelled, so B clears at 3.2 s.
        toastJob?.cancel()
        set { it.copy(toast = text) }
        toastJob = viewModelScope.launch {
            delay(2200)
            set { it.copy(toast = null) }
        }
    }

    /**
     * Read on each access, so a language change affects the next message.
     */
    val isEnglish: Boolean get() = LocalUser.isEnglish
}
