package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.RequestStatus
import com.lanreren.goldclock.business.model.RequestType
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.supabase.GCRequestRow
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Shift requests between co-workers: drops, swaps and returns. Every change goes
 * through a Supabase call, and the local cache is updated from the returned row.
 */
object RequestService {

    private val cache get() = BusinessCache

    internal val client: SupabaseClient get() = SupabaseService.client

    // -- reading -------------------------------------------------------------

    /**
     * Load this business's requests from the last 60 days. Only requests that pass
     * the trust policy are kept, and the result is cached. Shifts of pending
     * requests that are missing from the cache are fetched, best-effort.
     */
    suspend fun loadRequests(
        business: Business,
        approvedUserIDs: Set<String>,
    ): List<ShiftRequest> {
        val me = requireUser()
        // 24 * 60 * 60 * 60 is 5,184,000 seconds, which is 86,400 seconds a day times 60 days. The
        // cutoff moves with the clock, so each load may drop requests that an earlier load kept.
        val cutoff = Instant.now().minusSeconds(24 * 60 * 60 * 60) // 60 days
        val rows: List<GCRequestRow> =
            SupabaseService.perform("requests") {
                client.postgrest.from("shift_requests").select {
                    filter {
                        eq("business_id", business.id)
                        gte("created_at", cutoff.toString())
                    }
                }.decodeList<GCRequestRow>()
            }

        val snapshot = cache.snapshot(business.id)
        // Names are resolved from the snapshot taken before this load replaces the cached request
        // list. If a user is missing from the snapshot, the name is empty unless that user is the
        // signed-in user.
        val list = rows.map { it.model(business, snapshot, me) }
            .filter { TrustPolicy.isTrusted(it, approvedUserIDs) }
        // The cached request list is replaced outright, not merged. Requests older than the
        // cutoff, and untrusted ones, leave the cache on every load.
        cache.update(business) { it.copy(requests = list) }

        val currentShifts = cache.snapshot(business.id)?.shifts ?: emptyMap()
        // Only pending requests count here. Both the offered shift and the shift wanted in return
        // are included, and the set removes duplicates when several requests name the same shift.
        val ids = list.filter { it.isPending }
            .flatMap { listOf(it.shiftID, it.targetShiftID) }
            .toSet()
            .filter { it.isNotEmpty() && currentShifts[it] == null }
        for (id in ids) {
            // Each failed fetch is swallowed on its own, so one missing shift never stops the
            // others and never fails the whole load.
            try { ScheduleService.fetchShift(id, business) } catch (_: Exception) {}
        }
        return list
    }

    /** Cached requests, for screens that render before the next fetch. */
    fun cachedRequests(business: Business): List<ShiftRequest> =
        cache.snapshot(business.id)?.requests.orEmpty()

    // -- listing a request ----------------------------------------------------

    /** Put one of your own shifts up for anyone to take. */
    suspend fun createDrop(
        shift: Shift,
        business: Business,
        membership: BusinessMembership,
    ): ShiftRequest {
        val me = requireUser()
        if (!membership.isApproved) throw BusinessError.NotMember
        if (shift.assignment(me) == null) throw BusinessError.Stale
        if (shift.hasStarted || shift.status != ShiftStatus.PUBLISHED) {
            throw BusinessError.ShiftNotOpen
        }

        // Already have an open drop on this shift? Return it rather than stack another.
        val mine = cachedRequests(business).filter {
            it.requesterUserID == me && it.shiftID == shift.id && it.isPending
        }
        // A repeat tap returns the existing drop unchanged, so no second RPC runs and the cache is
        // not touched.
        mine.firstOrNull { it.type == RequestType.DROP }?.let { return it }
        // A pending swap on the same shift blocks a drop. One shift can have at most one open
        // offer of each kind from this requester.
        if (mine.any { it.isSwap }) {
            val hebrew = "כבר ביקשת מעמית/ה להחליף את המשמרת הזו. בטל/י את הבקשה הזו קודם."
            throw BusinessError.InvalidInput(if (LocalUser.isEnglish) "You already asked a co-worker to swap this shift. Cancel that first." else hebrew)
        }

        val row: GCRequestRow = SupabaseService.perform("request_drop") {
            client.postgrest.rpc("request_drop", buildJsonObject {
                put("p_shift", shift.id)
            }).decodeAs<GCRequestRow>()
        }
        val created = row.model(business.name, myName(membership))
        cache.update(business) { snap -> snap.upsert(created) }
        return created
    }

    /**
     * Swap your shift with a named co-worker, optionally taking one of their shifts
     * — [targetShift] — in return.
     */
    suspend fun createSwap(
        shift: Shift,
        business: Business,
        membership: BusinessMembership,
        target: BusinessMember,
        targetShift: Shift?,
    ): ShiftRequest {
        val me = requireUser()
        if (!membership.isApproved) throw BusinessError.NotMember
        if (target.userRecordID == me) {
            val hebrew = "יש לבחור עובד/ת אחר/ת"
            throw BusinessError.InvalidInput(if (LocalUser.isEnglish) "Choose a co-worker" else hebrew)
        }
        val assignment = shift.assignment(me) ?: throw BusinessError.Stale
        if (shift.hasStarted || shift.status != ShiftStatus.PUBLISHED) {
            throw BusinessError.ShiftNotOpen
        }
        // The co-worker must hold the role the requester works on this shift, or they could not
        // take it over.
        if (!target.isApproved || !target.assignedRoles.contains(assignment.role)) {
            throw BusinessError.RoleNotAllowed
        }

        // With a shift taken in return, check it fits the requester's own schedule,
        // leaving out the shift being given away.
        if (targetShift != null) {
            val returned = targetShift.assignment(target.userRecordID) ?: throw BusinessError.Stale
            if (!membership.myRoles.contains(returned.role)) throw BusinessError.RoleNotAllowed
            if (targetShift.hasStarted || targetShift.status != ShiftStatus.PUBLISHED) {
                throw BusinessError.ShiftNotOpen
            }
            // The shift being given away is passed in the exclude set. Without it, the requester's
            // own shift would show up as a conflict with the shift they get in return.
            val conf = ScheduleService.conflicts(me, targetShift, business, membership.member, null, setOf(shift.id))
            // Only blocking conflicts stop the swap, but the full list is thrown so every conflict
            // can be shown.
            conf.firstOrNull { it.isBlocking }?.let { throw BusinessError.Conflicts(conf) }
        }

        // Already an open swap on this shift? Return it rather than stack another.
        val existing = cachedRequests(business).firstOrNull {
            it.requesterUserID == me && it.shiftID == shift.id && it.isPending && it.type == RequestType.SWAP
        }
        if (existing != null) return existing

        val params = buildJsonObject {
            put("p_shift", shift.id)
            put("p_target_user", target.userRecordID)
            if (targetShift != null) put("p_target_shift", targetShift.id)
        }
        val row: GCRequestRow = SupabaseService.perform("request_swap") {
            client.postgrest.rpc("request_swap", params).decodeAs<GCRequestRow>()
        }
        val created = row.model(
            business.name, myName(membership),
            cache.snapshot(business.id)?.displayName(target.userRecordID)?.ifEmpty { null } ?: target.displayName,
        )
        cache.update(business) { snap -> snap.upsert(created) }
        return created
    }

    /** The named target accepts or declines. The owner approves afterwards. */
    suspend fun targetRespond(
        request: ShiftRequest,
        accept: Boolean,
        business: Business,
        membership: BusinessMembership,
    ): ShiftRequest {
        val me = requireUser()
        // The request is fetched again rather than trusting the passed-in copy. Permission and
        // pending state are checked against the server row, because the caller's copy may be out
        // of date.
        val fresh = fetchRequest(request.id, business)
        if (fresh.targetUserID != me || !fresh.isSwap) throw BusinessError.PermissionDenied
        if (!fresh.isPending) throw BusinessError.Stale

        // Accepting takes the requester's shift — make sure it fits your schedule,
        // leaving out the shift you give in return.
        if (accept) {
            val myOffer = ScheduleService.fetchShift(fresh.shiftID, business)
            // A swap with nothing taken in return has an empty targetShiftID. It becomes an empty
            // exclude set, so every shift already on the target's schedule is checked.
            val myExclude = if (fresh.targetShiftID.isEmpty()) emptySet() else setOf(fresh.targetShiftID)
            val blocking = ScheduleService.conflicts(me, myOffer, business, membership.member, null, myExclude)
            blocking.firstOrNull { it.isBlocking }?.let { throw BusinessError.Conflicts(blocking) }
        }

        val row: GCRequestRow = SupabaseService.perform("respond_swap") {
            client.postgrest.rpc("respond_swap", buildJsonObject {
                put("p_request", fresh.id)
                put("p_accept", accept)
            }).decodeAs<GCRequestRow>()
        }
        val updated = row.model(business)
        cache.update(business) { snap -> snap.upsert(updated) }
        return updated
    }

    // -- deciding -------------------------------------------------------------

    /** Approve a request that is ready for approval (owner only). */
    suspend fun approve(request: ShiftRequest, business: Business): ShiftRequest {
        val me = requireUser()
        // This owner check runs before the fetch, so a non-owner never triggers a network read.
        if (!TrustPolicy.isOwner(me, business)) throw BusinessError.NotOwner

        val fresh = fetchRequest(request.id, business)
        if (!fresh.isPending) throw BusinessError.Stale
        // Being pending is not enough. A swap must also have reached the ready-for-approval state
        // before the owner can approve it.
        if (!fresh.isReadyForApproval) throw BusinessError.Stale

        val row: GCRequestRow = SupabaseService.perform("decide_request") {
            client.postgrest.rpc("decide_request", buildJsonObject {
                put("p_request", fresh.id)
                put("p_approve", true)
            }).decodeAs<GCRequestRow>()
        }
        val approved = row.model(business)
        cache.update(business) { snap -> snap.upsert(approved) }

        // After an approved swap, cancel the requester's pending return of the same
        // shift. Best-effort: the swap is already recorded.
        if (approved.isSwap) {
            // This scans only the cached list. The upsert just above already holds the approved
            // swap, so that swap is skipped because it is no longer pending.
            for (other in cachedRequests(business)) {
                if (other.isPending && other.isReturn &&
                    other.shiftID == approved.shiftID &&
                    other.requesterUserID == approved.requesterUserID
                ) {
                    // A pending return by the same requester on the same shift no longer applies
                    // once the swap moves the shift. Each cancel is tried on its own.
                    try { cancel(other, business) } catch (_: Exception) {}
                }
            }
        }

        // Refresh the local copies of both shifts. A failure here must not turn a
        // recorded approval into an error.
        try { ScheduleService.fetchShift(approved.shiftID, business) } catch (_: Exception) {}
        if (approved.targetShiftID.isNotEmpty()) {
            try { ScheduleService.fetchShift(approved.targetShiftID, business) } catch (_: Exception) {}
        }
        return approved
    }

    /**
     * Resolve a returned shift (owner only): assign it to [assignee], or with a null
     * [assignee] reopen it for anyone to sign up.
     *
     * If reopening fails after the decision was recorded, the error is logged and an
     * [BusinessError.InvalidInput] tells the owner the staff weren't notified.
     */
    suspend fun resolveReturn(
        request: ShiftRequest,
        business: Business,
        assignee: String?,
        assigneeName: String?,
    ): ShiftRequest {
        val me = requireUser()
        if (!TrustPolicy.isOwner(me, business)) throw BusinessError.NotOwner

        val fresh = fetchRequest(request.id, business)
        if (!fresh.isPending || !fresh.isReturn) throw BusinessError.Stale

        // Up-front checks before anything is written.
        val shift = ScheduleService.fetchShift(fresh.shiftID, business)
        // The requester must still be on the shift. If the shift was reassigned elsewhere, the
        // request is stale rather than resolvable.
        if (!shift.isAssigned(fresh.requesterUserID)) throw BusinessError.Stale
        if (shift.status != ShiftStatus.PUBLISHED || shift.hasStarted) {
            throw BusinessError.ShiftNotOpen
        }
        // The role comes from the shift's current assignment first. The role stored on the request
        // is used only when the shift no longer has one for the requester.
        val role = shift.role(fresh.requesterUserID) ?: fresh.role

        if (assignee != null) {
            if (assignee == fresh.requesterUserID) {
                val hebrew = "יש לבחור עובד/ת אחר/ת"
                throw BusinessError.InvalidInput(if (LocalUser.isEnglish) "Choose someone else" else hebrew)
            }
            if (shift.isAssigned(assignee)) throw BusinessError.AlreadyAssigned
            val member = cache.snapshot(business.id)?.member(assignee)
            // The owner may take a returned shift without holding its role. Every other assignee
            // must hold that role.
            val ownerCanTakeIt = assignee == business.ownerUserRecordName
            if (member == null || !TrustPolicy.isApproved(member, business) ||
                (!ownerCanTakeIt && !member.assignedRoles.contains(role))
            ) throw BusinessError.RoleNotAllowed
            // This assignment runs before the decision is written, so a failed assignment leaves
            // the request pending and nothing recorded.
            SupabaseService.perform("assign_shift") {
                client.postgrest.rpc("assign_shift", assignParams(fresh.shiftID, assignee, role))
            }
        }

        val english = LocalUser.isEnglish
        // The note is built in the caller's language at decision time and stored as text. Other
        // readers see it in that language.
        val outcomeNote = if (assignee == null)
            (if (english) "Opened to everyone" else "נפתחה לכולם")
        else "${assigneeName}${if (english) " takes it" else " לוקח/ת אותה"}"
        val recorded: GCRequestRow = SupabaseService.perform("decide_request") {
            client.postgrest.rpc("decide_request", buildJsonObject {
                put("p_request", fresh.id)
                put("p_approve", true)
                put("p_note", outcomeNote)
            }).decodeAs<GCRequestRow>()
        }

        // Assign once more after the decision; a failure here is ignored.
        if (assignee != null) {
            try {
                // This second call skips SupabaseService.perform and swallows every error, so it
                // can never undo a decision that is already recorded.
                client.postgrest.rpc("assign_shift", assignParams(fresh.shiftID, assignee, role))
            } catch (_: Exception) {}
        }

        var decided = recorded.model(business)
        // The request's target is the chosen assignee, if any.
        decided = decided.copy(
            targetUserID = assignee ?: "",
            targetName = if (assignee == null) "" else assigneeName.orEmpty()
        )
        cache.update(business) { snap -> snap.upsert(decided) }
        try { ScheduleService.fetchShift(decided.shiftID, business) } catch (_: Exception) {}

        // Only the reopen path goes on. An assignment returns here without calling reopen_shift.
        if (assignee != null) return decided
        try {
            SupabaseService.perform("reopen_shift") {
                client.postgrest.rpc("reopen_shift", buildJsonObject {
                    put("p_shift", fresh.shiftID)
                })
            }
            return decided
        } catch (err: Exception) {
            BizLog.error("reopen_shift", err)
            val hebrew =
                "המשמרת השתחררה ופתוחה להרשמה, אבל לא הצלחנו להודיע לצוות. כדאי לעדכן אותם."
            // This error is thrown after the request is decided and cached. A caller that retries
            // would hit the Stale check, because the request is no longer pending.
            throw BusinessError.InvalidInput(if (english) "The shift is free and open for sign-up, but the staff couldn't be notified. You may want to tell them yourself." else hebrew)
        }
    }

    /** Reject a pending request (owner only). */
    suspend fun reject(request: ShiftRequest, business: Business, note: String = ""): ShiftRequest {
        val me = requireUser()
        if (!TrustPolicy.isOwner(me, business)) throw BusinessError.NotOwner
        val fresh = fetchRequest(request.id, business)
        if (!fresh.isPending) throw BusinessError.Stale

        val row: GCRequestRow = SupabaseService.perform("decide_request") {
            client.postgrest.rpc("decide_request", buildJsonObject {
                put("p_request", fresh.id)
                put("p_approve", false)
                put("p_note", note)
            }).decodeAs<GCRequestRow>()
        }
        val rejected = row.model(business)
        cache.update(business) { snap -> snap.upsert(rejected) }
        return rejected
    }

    /** Cancel your own request. An owner cancelling someone else's request rejects it. */
    suspend fun cancel(request: ShiftRequest, business: Business): ShiftRequest {
        val me = requireUser()
        val isOwner = TrustPolicy.isOwner(me, business)
        // Only the requester cancels their own; an owner goes through `reject`.
        if (request.requesterUserID != me) {
            // Another user's request cancelled by an owner becomes a reject with an empty note.
            // Anyone else gets PermissionDenied.
            if (isOwner) return reject(request, business)
            throw BusinessError.PermissionDenied
        }

        SupabaseService.perform("cancel_request") {
            client.postgrest.rpc("cancel_request", buildJsonObject {
                put("p_request", request.id)
            })
        }
        // The cancel RPC's result is not decoded. The request is read back and cached before the
        // status check, so even a Stale throw leaves the cache matching the server.
        val cancelled = fetchRequest(request.id, business)
        cache.update(business) { snap -> snap.upsert(cancelled) }
        if (cancelled.status != RequestStatus.CANCELLED) throw BusinessError.Stale
        return cancelled
    }

    /** Best-effort cancel of every pending request where [userID] is requester or target. */
    suspend fun cancelPendingInvolving(business: Business, userID: String): Int =
        cancelPending(business) { it.requesterUserID == userID || it.targetUserID == userID }

    /** Best-effort cancel of every pending request on [shiftID]. */
    suspend fun cancelPendingForShift(business: Business, shiftID: String): Int =
        cancelPending(business) { it.shiftID == shiftID || it.targetShiftID == shiftID }

    private suspend fun cancelPending(
        business: Business,
        where: (ShiftRequest) -> Boolean,
    ): Int {
        val me = requireUser()
        val rows: List<GCRequestRow> =
            SupabaseService.perform("pending requests") {
                client.postgrest.from("shift_requests").select {
                    filter {
                        eq("business_id", business.id)
                        // This goes to the server instead of the cache, so pending requests that
                        // were never loaded locally are cancelled too.
                        eq("status", "pending")
                    }
                }.decodeList<GCRequestRow>()
            }
        val snapshot = cache.snapshot(business.id)
        var count = 0
        for (row in rows) {
            val request = row.model(business, snapshot, me)
            if (where(request)) {
                // count grows only when cancel returns without throwing. An owner's reject of
                // another user's request also counts.
                try { cancel(request, business); count++ } catch (_: Exception) {} // best-effort
            }
        }
        return count
    }

    /**
     * Cancel pending requests that can no longer resolve: expired ones, and those whose
     * shift is cancelled, has started or is no longer the requester's. Owner only.
     */
    suspend fun expireStale(
        business: Business,
        requests: List<ShiftRequest>,
        shiftsByID: Map<String, Shift>,
    ) {
        // With no signed-in user this returns quietly instead of throwing, unlike requireUser.
        val me = SupabaseService.userID ?: return
        if (!TrustPolicy.isOwner(me, business)) return
        for (request in requests) {
            if (!request.isPending) continue
            val shift = shiftsByID[request.shiftID]
            val resolvable = !request.isExpired &&
                (
                    shift == null ||
                        (shift.status != ShiftStatus.CANCELLED &&
                            !shift.hasStarted &&
                            shift.isAssigned(request.requesterUserID))
                    )
            if (resolvable) continue
            try { cancel(request, business) } catch (_: Exception) {}
        }
    }

    // -- helpers --------------------------------------------------------------

    private fun requireUser(): String =
        SupabaseService.userID ?: throw BusinessError.NotSignedIn

    private suspend fun fetchRequest(id: String, business: Business): ShiftRequest {
        val rows: List<GCRequestRow> =
            SupabaseService.perform("request") {
                client.postgrest.from("shift_requests").select {
                    filter {
                        eq("id", id)
                    }
                }.decodeList<GCRequestRow>()
            }
        // The request is looked up by id only, with no business filter. Names resolve against this
        // business's cache.
        return SupabaseService.first(rows).model(business)
    }

    private fun GCRequestRow.model(
        business: Business,
        snapshot: BusinessSnapshot?,
        me: String?,
    ): ShiftRequest = model(
        business.name,
        name(requester_id, snapshot, me),
        name(target_user_id.orEmpty(), snapshot, me),
    )

    private fun GCRequestRow.model(business: Business): ShiftRequest =
        model(business, cache.snapshot(business.id), SupabaseService.userID)

    private fun name(userID: String, snapshot: BusinessSnapshot?, me: String?): String {
        if (userID.isEmpty()) return ""
        // An empty cached name is treated as missing, so the local user's own name can still fill
        // in.
        snapshot?.displayName(userID)?.ifEmpty { null }?.let { return it }
        return if (userID == me) LocalUser.displayName else ""
    }

    private fun myName(membership: BusinessMembership): String =
        membership.displayName.ifEmpty { LocalUser.displayName }

    /** Parameters for the `assign_shift` RPC; the role is sent only when known. */
    internal fun assignParams(shift: String, user: String, role: String): JsonObject = buildJsonObject {
        put("p_shift", shift)
        put("p_user", user)
        // An empty role leaves p_role out of the call entirely instead of sending an empty string.
        if (role.isNotEmpty()) put("p_role", role)
    }
}
