/*
 * Backs the manager screens with one ManagerState flow and suspend actions for shift requests,
 * returns, templates, invites and business settings. Most actions wrap a BusinessService call in
 * the shared run helper, which takes an optional success toast and hands back a Boolean. Actions
 * that need the call's result capture it in a local variable from inside that block. They then
 * show a message or return the value only when run reported success.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.InviteLinkService
import com.lanreren.goldclock.business.supabase.SupabaseService
import kotlinx.coroutines.flow.MutableStateFlow

/** State and actions behind the manager screens. */
class ManagerViewModel : ViewModel() {

    /**
     * Starts from a default ManagerState; the actions below replace it through set with copies of
     * the current state.
     */
    private val state = MutableStateFlow(ManagerState())

    suspend fun rejectRequest(request: ShiftRequest, note: String): Boolean {
        // Written inside the run lambda, because run itself returns only the success flag.
        var out: ShiftRequest? = null
        val ok = run(successToast = null) {
            out = BusinessService.rejectRequest(business, request, note)
        }
        // Copied into a val so it can be smart-cast; a var captured by a lambda cannot be.
        val result = out
        if (ok && result != null) {
            // Checks the returned request, not the one passed in, since the service decides its
            // final status.
            if (result.status == RequestStatus.APPROVED) {
                // The request can come back approved; report who holds the shift now.
                show(returnToast(result))
            } else {
                show(
                    when {
                        // The message branch follows the original request's isReturn, so declining
                        // a return says the shift stays with its holder.
                        request.isReturn -> if (isEnglish)
                            "The shift stays with them"
                        else "המשמרת נשארת אצל העובד/ת"
                        else -> if (isEnglish) "Request declined" else "הבקשה נדחתה"
                    }
                )
            }
        }
        return ok
    }

    // ----- Returns

    private fun returnToast(out: ShiftRequest): String =
        if (out.targetUserID.isEmpty()) {
            // An empty targetUserID means the shift had no single taker and was reopened to all
            // staff.
            if (isEnglish) "Opened to everyone. Staff were notified"
            else "המשמרת נפתחה לכולם והעובדים קיבלו התראה"
        } else {
            if (isEnglish) "${out.targetName} takes the shift"
            else "${out.targetName} שובץ/ה במקום"
        }

    /** Approve a return. Pass the taker to reassign, null to reopen to everyone. */
    suspend fun resolveReturn(request: ShiftRequest, member: BusinessMember?): Boolean {
        var out: ShiftRequest? = null
        // The taker's display name is looked up before the call and sent along with the member; a
        // null member gives an empty name.
        val takerName = member?.let { name(it.userRecordID) }.orEmpty()
        val ok = run(successToast = null) {
            out = BusinessService.resolveReturn(business, request, member, takerName)
        }
        val result = out
        // No toast is shown on failure or when the service returns nothing.
        if (ok && result != null) show(returnToast(result))
        return ok
    }

    /**
     * Recomputed from pendingRequests on every read, so it always reflects the latest list.
     */
    val pendingReturns: List<ShiftRequest>
        get() = pendingRequests.filter { it.isReturn }

    /**
     * Matches both shift and requester; gives null when no pending return fits.
     */
    fun pendingReturn(shiftID: String, userID: String): ShiftRequest? =
        pendingReturns.firstOrNull { it.shiftID == shiftID && it.requesterUserID == userID }

    // ----- Templates

    suspend fun saveTemplate(template: ShiftTemplate): Boolean =
        run(successToast = if (isEnglish) "Template saved" else "התבנית נשמרה") {
            BusinessService.saveTemplate(business, template)
        }

    suspend fun deleteTemplate(template: ShiftTemplate): Boolean =
        run(successToast = if (isEnglish) "Template deleted" else "התבנית נמחקה") {
            BusinessService.deleteTemplate(business, template)
        }

    // ----- Invite

    suspend fun loadInvite() {
        // Demo mode marks the screen loaded without fetching or creating an invite.
        if (BusinessDemo.isOn) {
            set { copy(loadState = LoadState.LOADED) }
            return
        }
        set { copy(loadState = LoadState.LOADING) }
        try {
            // Reuse the current invite; create one only if none exists.
            val invite = BusinessService.currentInvite(business) ?: BusinessService.createInvite(business)
            set { copy(invite = invite, loadState = LoadState.LOADED) }
        } catch (e: Exception) {
            // Only loadState and error change here, so any invite already in state is kept.
            set { copy(loadState = LoadState.FAILED, error = SupabaseService.map(e)) }
        }
    }

    /** Returns the new invite link, or null if creating it failed. */
    suspend fun createInviteLink(): InviteLinkService.Link? {
        var link: InviteLinkService.Link? = null
        val ok = run(successToast = null) {
            link = BusinessService.createInviteLink(business)
        }
        // Gives null whenever run failed, even if a link was assigned before the failure.
        return if (ok) link else null
    }

    suspend fun regenerateInvite(): Boolean =
        run(successToast = if (isEnglish) "New code created" else "נוצר קוד חדש") {
            val invite = BusinessService.regenerateInvite(business)
            // The new invite reaches state only after the service has returned it.
            set { copy(invite = invite) }
        }

    // ----- Settings

    /** Puts [b] into the membership and reloads the memberships so they agree. */
    private suspend fun replaceBusiness(b: Business) {
        set { copy(membership = membership.copy(business = b)) }
        sync.reloadMemberships()
    }

    suspend fun updateBusiness(
        name: String, category: String, city: String,
        maxWeeklyHours: Double, minRestHours: Double, unclaimCutoffHours: Double,
        defaultBreakMinutes: Int, reminderMinutesDefault: Int
    ): Boolean =
        run(successToast = if (isEnglish) "Saved" else "נשמר") {
            val updated = BusinessService.updateBusiness(
                business, name, category, city, maxWeeklyHours, minRestHours,
                unclaimCutoffHours, defaultBreakMinutes, reminderMinutesDefault
            )
            // The Business returned by the service, not the passed fields, becomes the stored one.
            replaceBusiness(updated)
        }

}
