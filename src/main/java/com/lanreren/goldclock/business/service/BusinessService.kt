/*
 * Runs business, membership, invite and join operations against the server and mirrors each result
 * into BusinessCache, so that cachedMemberships can answer without a network call. Most remote
 * steps run inside SupabaseService.perform under a label. Owner-only writes first pass
 * requireOwner, which itself requires a signed-in user. loadMyMemberships reconciles the cache: it
 * merges owned businesses, member rows and join rows into memberships, then forgets every cached
 * business missing from that result and reports each one through onForgetLocally. Deletions are
 * recorded in shared preferences before the server call, so resumePendingDeletions can retry any
 * that failed.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.model.JoinRequest
import com.lanreren.goldclock.business.model.JoinStatus
import com.lanreren.goldclock.business.model.MemberStatus
import com.lanreren.goldclock.business.model.ShiftRequest
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.model.ShiftTemplate
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.supabase.GCBusinessPatch
import com.lanreren.goldclock.business.supabase.GCBusinessRow
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.SupabaseClient
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Instant -> ISO-8601 instant string. */
fun iso(t: Instant): String = DateTimeFormatter.ISO_INSTANT.format(t)

/**
 * The JVM name keeps this extension from clashing with the top-level iso(Instant) above, since
 * both would otherwise compile to the same static signature.
 */
@JvmName("isoOf")
fun Instant.iso(): String = iso(this)

/**
 * Businesses, memberships, invites and joins over the server's tables and RPCs; the row
 * fetches and calls stand in the fragment files beside this one.
 */
object BusinessService {
    // Read through a getter on every use, so it always reflects SupabaseService.client; internal
    // so the top-level request functions can reach it.
    internal val client: SupabaseClient get() = SupabaseService.client
    private val cache: BusinessCache get() = BusinessCache
    // Preference key for the ids of deletions the server has not yet confirmed.
    private const val pendingDeletionsKey = "gc.pendingDeletions"

    /** Called with a business id (and the business, when known) once it is gone from this device. */
    var onForgetLocally: ((String, Business?) -> Unit)? = null

    // Returns the signed-in user's id, or throws NotSignedIn; the owner check goes through here
    // first.
    fun requireUser(): String = SupabaseService.userID ?: throw BusinessError.NotSignedIn

    // Returns the caller's id only if TrustPolicy counts them as owner, otherwise throws NotOwner;
    // callers that ignore the result use it purely as a guard.
    fun requireOwner(business: Business): String {
        val me = requireUser()
        if (!TrustPolicy.isOwner(me, business)) throw BusinessError.NotOwner
        return me
    }

    // ── memberships ─────────────────────────────────────────────────────

    fun cachedMemberships(uid: String?): List<BusinessMembership> {
        // No user means no memberships, not an error.
        val me = uid ?: return emptyList()
        // Each cached snapshot is paired with this user's own member and join rows; snapshots that
        // membership() rejects are skipped.
        return cache.getAll().mapNotNull { s -> membership(s.business, s.member(me), s.join(me), me) }
    }

    private fun membership(b: Business, member: BusinessMember?, join: JoinRequest?, me: String): BusinessMembership? {
        // An owner always gets a membership, even with no member or join row.
        if (TrustPolicy.isOwner(me, b)) return BusinessMembership(b, member, join, isOwner = true)
        val left = join?.status == JoinStatus.LEFT || join?.status == JoinStatus.WITHDRAWN
        // A non-owner with no member row is kept only while a join exists that is neither LEFT nor
        // WITHDRAWN.
        if (member == null && (join == null || left)) return null
        // A REMOVED member whose join is LEFT is dropped, but a REMOVED member with, say, a
        // PENDING join is still shown.
        if (member?.status == MemberStatus.REMOVED && join?.status == JoinStatus.LEFT) return null
        return BusinessMembership(b, member, join, isOwner = false)
    }

    suspend fun loadMyMemberships(uid: String): List<BusinessMembership> = SupabaseService.perform("my businesses") {
        val owned = fetchOwnedBusinessRows(uid).map { it.model }
        val members = fetchMyMemberRows(uid)
        val joins = fetchJoinRows(uid).map { it.model }
        val ownedIDs = owned.map { it.id }.toSet()
        // Businesses reached through member or join rows, minus owned ones so they are not fetched
        // twice; e.g. owned {A}, member rows {A, B}, joins {C} fetches only {B, C}.
        val otherIDs = (members.map { it.business_id } + joins.map { it.businessID }).toSet() - ownedIDs
        // Skips the fetch entirely when there is nothing beyond owned businesses.
        val others = if (otherIDs.isEmpty()) emptyList() else fetchOtherBusinessRows(otherIDs).map { it.model }
        val result = (owned + others).mapNotNull { b ->
            val member = members.firstOrNull { it.business_id == b.id }?.model(b.name, b.ownerUserRecordName)
            val join = joins.firstOrNull { it.businessID == b.id }
            // Each kept membership's join and then member row are upserted into that business's
            // snapshot; listOfNotNull turns an absent row into a no-op.
            membership(b, member, join, uid)?.also { m ->
                cache.update(b) { s -> listOfNotNull(m.member).fold(listOfNotNull(m.join).fold(s) { a, j -> a.upsert(j) }) { a, x -> a.upsert(x) } }
            }
        }
        val kept = result.map { it.id }.toSet()
        // Runs after the loop, so any cached business not in the fresh result (for example one the
        // user has left) is removed and reported.
        for (s in cache.getAll()) if (s.business.id !in kept) forgetLocally(s.business.id, s.business)
        // Memberships are returned ordered by business name.
        result.sortedBy { it.business.name }
    }

    // Cache removal happens before the callback, so a listener already sees the business gone.
    private fun forgetLocally(id: String, business: Business?) {
        cache.remove(id)
        onForgetLocally?.invoke(id, business)
    }

    suspend fun loadMembers(b: Business): Pair<List<BusinessMember>, List<JoinRequest>> = SupabaseService.perform("members") {
        val members = fetchBusinessMemberRows(b).map { it.model(b.name, b.ownerUserRecordName) }
        val joins = loadMemberJoinRows(b).map { it.model }
        // Members and joins are replaced wholesale with the server's lists, so rows deleted on the
        // server also vanish locally.
        cache.update(b) { it.copy(members = members, joins = joins) }
        members to joins
    }

    suspend fun fetchMember(b: Business, uid: String): BusinessMember? = SupabaseService.perform("member") {
        // Null when the server has no row for this user; unlike loadMembers, nothing is written to
        // the cache.
        memberRowStored(b, uid).firstOrNull()?.model(b.name, b.ownerUserRecordName)
    }

    suspend fun fetchJoin(b: Business, uid: String): JoinRequest? = SupabaseService.perform("join") {
        fetchStoredJoins(b, uid).firstOrNull()?.model
    }

    /** Joins still waiting for the owner: pending, and newer than any not-approved member row. */
    fun pendingJoins(members: List<BusinessMember>, joins: List<JoinRequest>): List<JoinRequest> = joins.filter { j ->
        val m = members.firstOrNull { it.userRecordID == j.userRecordID }
        // Example: a pending join requested at 10:00 is kept if the user's unapproved member row
        // last changed at 09:00, but dropped if it changed at 11:00 or if the member is approved.
        j.status == JoinStatus.PENDING && (m == null || (!m.isApproved && m.statusChangedAt.isBefore(j.requestedAt)))
    }

    // ── businesses ──────────────────────────────────────────────────────

    fun cleanRoles(roles: List<String>): List<String> =
        roles.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    suspend fun createBusiness(name: String, category: String, city: String, roles: List<String>): BusinessMembership {
        // Fails before any server call when nobody is signed in.
        requireUser()
        val row = SupabaseService.perform("create_business") {
            createBusinessCreated(buildJsonObject {
                put("p_name", name.trim())
                put("p_category", category)
                put("p_city", city)
                // Roles are trimmed, blanks removed and duplicates collapsed before sending.
                put("p_roles", JsonArray(cleanRoles(roles).map(::JsonPrimitive)))
                // The business takes the device's current time zone.
                put("p_time_zone", ZoneId.systemDefault().id)
                put("p_week_starts_on", 1)
            })
        }
        val business = row.model
        // The returned row is cached; the membership is built without passing member or join rows.
        cache.update(business)
        return BusinessMembership(business, isOwner = true)
    }

    suspend fun fetchBusiness(id: String): Business = SupabaseService.perform("business") {
        SupabaseService.first(businessRowStored(id)).model
    }

    // Shared by the owner-only edits: checks ownership, sends the patch, then caches the row the
    // server returns rather than the local copy.
    private suspend fun save(business: Business, patch: GCBusinessPatch): Business {
        requireOwner(business)
        val saved = SupabaseService.perform("update business") {
            SupabaseService.first(patchBusinessStored(patch, business.id)).model
        }
        cache.update(saved)
        return saved
    }

    suspend fun updateBusiness(
        business: Business, name: String, category: String, city: String, maxWeeklyHours: Double,
        minRestHours: Double, unclaimCutoffHours: Double, defaultBreakMinutes: Int, reminderMinutesDefault: Int,
    ): Business {
        val updated = business.copy(
            name = name.trim(), category = category, city = city, maxWeeklyHours = maxWeeklyHours,
            minRestHours = minRestHours, unclaimCutoffHours = unclaimCutoffHours,
            defaultBreakMinutes = defaultBreakMinutes, reminderMinutesDefault = reminderMinutesDefault,
        )
        // The patch is built from the whole updated business, not just the changed fields.
        val saved = save(business, GCBusinessPatch.of(updated))
        // A positive maximum returns at once; zero or less makes a second call to clear the
        // maximum, and that row replaces the saved one in the cache.
        if (maxWeeklyHours > 0) return saved
        val cleared = SupabaseService.perform("clear weekly maximum") {
            SupabaseService.first(clearWeeklyMaximumStored(business.id)).model
        }
        cache.update(cleared)
        return cleared
    }

    suspend fun updateLocation(
        business: Business, latitude: Double, longitude: Double, name: String, radius: Double,
        mode: GeofenceMode, exitAlerts: Boolean,
    ): Business = save(business, GCBusinessPatch(
        latitude = latitude, longitude = longitude, location_name = name, geofence_radius = radius,
        geofence_mode = mode.raw, geofence_exit_alerts = exitAlerts,
    ))

    // Duplicates are merged: roles [Cook] plus " Cook " become [Cook].
    suspend fun addRole(role: String, business: Business): Business =
        save(business, GCBusinessPatch(roles = cleanRoles(business.roles + role)))

    // Renaming to an existing role merges the two: [Cook, Chef] renamed Chef to Cook becomes
    // [Cook].
    suspend fun renameRole(old: String, new: String, business: Business): Business =
        save(business, GCBusinessPatch(roles = cleanRoles(business.roles.map { if (it == old) new else it })))

    suspend fun deleteRole(role: String, business: Business): Business {
        val future = SupabaseService.perform("future shifts") { fetchPublishedShifts(business) }
        // The role cannot be removed while any fetched published shift still requires it.
        if (future.any { s -> s.required.orEmpty().any { it.role == role } }) throw BusinessError.RoleInUse
        // Removes every entry equal to the role; the remaining roles are not re-cleaned.
        return save(business, GCBusinessPatch(roles = business.roles.filter { it != role }))
    }

    suspend fun saveShiftPlan(plan: ShiftSetupPlan, business: Business): Business =
        save(business, GCBusinessPatch(shift_plan = plan.toJson()))

    /** The plan has been filled through [weekKey]. */
    suspend fun markFilled(weekKey: String, business: Business) {
        // Without a plan there is nothing to save.
        val plan = business.shiftPlan ?: return
        // filledThrough only moves forward, comparing week keys as strings.
        if (weekKey > plan.filledThrough.orEmpty()) plan.filledThrough = weekKey
        // Early weeks at or before weekKey are dropped and an empty list is stored as null; e.g.
        // early ["b", "d"] with weekKey "c" leaves ["d"].
        plan.earlyWeeks = plan.earlyWeeks?.filter { it > weekKey }?.ifEmpty { null }
        saveShiftPlan(plan, business)
    }

    /** [weekKey] was filled by hand ahead of the plan's filled-through week. */
    suspend fun markFilledEarly(weekKey: String, business: Business) {
        val plan = business.shiftPlan ?: return
        // Adding an already listed week changes nothing; the list stays sorted.
        plan.earlyWeeks = (plan.earlyWeeks.orEmpty() + weekKey).distinct().sorted()
        saveShiftPlan(plan, business)
    }

    suspend fun deactivateBusiness(business: Business): Business = setActive(business, false)

    suspend fun reactivateBusiness(business: Business): Business = setActive(business, true)

    private suspend fun setActive(business: Business, active: Boolean): Business {
        requireOwner(business)
        // Ownership is checked first; the row returned by the server replaces the cached business.
        val saved = SupabaseService.perform("set_business_active") { setActiveSaved(business, active).model }
        cache.update(saved)
        return saved
    }

    /** Deletes the business; a deletion that could not reach the server is sent again later. */
    suspend fun deleteBusiness(business: Business) {
        requireOwner(business)
        // Recorded before the server call: if perform throws, the id stays pending and the lines
        // below are skipped.
        pendingDeletions = pendingDeletions + business.id
        SupabaseService.perform("delete business") { deleteBusinessRowRequest(business.id) }
        pendingDeletions = pendingDeletions - business.id
        // Local payroll data goes only after the server has confirmed the deletion.
        PayrollStore.remove(business.id)
        forgetLocally(business.id, business)
    }

    suspend fun resumePendingDeletions() {
        // Works on one snapshot read from preferences; a failing id is skipped silently and stays
        // pending for the next run.
        for (id in pendingDeletions) {
            try {
                SupabaseService.perform("delete business") { deleteBusinessRowRequest(id) }
                pendingDeletions = pendingDeletions - id
                // No business object is available here, so the listener receives null.
                forgetLocally(id, null)
            } catch (_: Exception) {
            }
        }
    }

    // Each read copies the stored set, so the set returned by getStringSet is never modified; each
    // write replaces the whole set and is applied asynchronously.
    private var pendingDeletions: Set<String>
        get() = GC.prefs.getStringSet(pendingDeletionsKey, null).orEmpty().toSet()
        set(value) { GC.prefs.edit().putStringSet(pendingDeletionsKey, value).apply() }

    // ── invites and joins ───────────────────────────────────────────────

    suspend fun currentInvite(business: Business): Invite? {
        val rows = SupabaseService.perform("invites") { currentInviteStored(business) }
        // Only the first usable code invite counts, not a link invite; when there is none, null is
        // cached and clears any earlier invite.
        val invite = rows.map { it.model(business.name, business.category) }.firstOrNull { it.isLinkInvite.not() && it.isUsable }
        cache.update(business) { it.copy(invite = invite) }
        return invite
    }

    suspend fun createInvite(business: Business): Invite {
        requireOwner(business)
        val invite = SupabaseService.perform("create_invite") {
            createInviteCreated(buildJsonObject { put("p_business", business.id) })
        }.model(business.name, business.category)
        // The new invite becomes the business's cached current invite.
        cache.update(business) { it.copy(invite = invite) }
        return invite
    }

    /** Revokes the business's codes and makes a new one. */
    suspend fun regenerateInvite(business: Business): Invite {
        requireOwner(business)
        SupabaseService.perform("revoke invites") {
            // Only code invites that are not yet revoked are revoked; link invites are left alone.
            for (row in regenerateInviteStored(business)) if (!row.is_link && !row.is_revoked) revokeInvite(row)
        }
        return createInvite(business)
    }

    suspend fun createInviteLink(business: Business): InviteLinkService.Link =
        InviteLinkService.createLink(business, LocalUser.isEnglish)

    suspend fun lookupInvite(code: String): Invite {
        // The normalized code is used both for the lookup and in the returned invite.
        val normalized = Invite.normalizeCode(code)
        val found = SupabaseService.perform("find_invite") { lookupInviteFound(normalized) }.firstOrNull()
            ?: throw BusinessError.InvalidCode
        val invite = found.invite(normalized)
        if (invite.isExpired) throw BusinessError.InviteExpired
        return invite
    }

    suspend fun requestJoin(invite: Invite, name: String, phone: String): BusinessMembership {
        val me = requireUser()
        val join = SupabaseService.perform("request_join") {
            requestJoinCreated(buildJsonObject {
                put("p_code", invite.code)
                put("p_display_name", name.trim())
                put("p_phone", phone.trim())
            })
        }.model
        // After the join row is created, the business is fetched fresh and this user's member row,
        // which may be null, is looked up.
        val business = fetchBusiness(invite.businessID)
        val member = fetchMember(business, me)
        cache.update(business) { it.upsert(join) }
        return BusinessMembership(business, member, join, isOwner = false)
    }

    suspend fun withdrawJoin(membership: BusinessMembership) {
        SupabaseService.perform("withdraw_join") { withdrawJoinRequest(membership) }
        // Forgotten locally only after the server call succeeds.
        forgetLocally(membership.id, membership.business)
    }

    suspend fun leaveBusiness(membership: BusinessMembership) {
        SupabaseService.perform("leave_business") { leaveBusinessRequest(membership.business) }
        forgetLocally(membership.id, membership.business)
    }

    suspend fun approve(
        join: JoinRequest, business: Business, roles: List<String>, maxWeeklyHours: Double,
        canWorkDoubles: Boolean, level: StaffLevel,
    ): BusinessMember {
        requireOwner(business)
        val member = SupabaseService.perform("approve_join") {
            // The approval uses the same parameters as updateMember; the returned member is
            // upserted into the cache.
            approveCreated(memberParams(business, join.userRecordID, roles, maxWeeklyHours, canWorkDoubles, level))
        }.model(business.name, business.ownerUserRecordName)
        cache.update(business) { it.upsert(member) }
        return member
    }

    suspend fun reject(join: JoinRequest, business: Business) {
        requireOwner(business)
        SupabaseService.perform("reject_join") { rejectJoin(business, join) }
        // Members and joins are reloaded instead of patching the cache by hand.
        loadMembers(business)
    }

    suspend fun updateMember(
        member: BusinessMember, business: Business, roles: List<String>, maxWeeklyHours: Double,
        canWorkDoubles: Boolean, level: StaffLevel,
    ): BusinessMember {
        requireOwner(business)
        val saved = SupabaseService.perform("update_member") {
            updateMemberSaved(memberParams(business, member.userRecordID, roles, maxWeeklyHours, canWorkDoubles, level))
        }.model(business.name, business.ownerUserRecordName)
        cache.update(business) { it.upsert(saved) }
        return saved
    }

    // Shared by approve and updateMember; roles are sent as given, without cleanRoles.
    private fun memberParams(
        business: Business, user: String, roles: List<String>, maxWeeklyHours: Double, canWorkDoubles: Boolean,
        level: StaffLevel,
    ) = buildJsonObject {
        put("p_business", business.id)
        put("p_user", user)
        put("p_roles", JsonArray(roles.map(::JsonPrimitive)))
        put("p_max_weekly_hours", maxWeeklyHours)
        put("p_can_work_doubles", canWorkDoubles)
        put("p_level", level.raw)
    }

    suspend fun removeMember(member: BusinessMember, business: Business) {
        requireOwner(business)
        SupabaseService.perform("remove_member") { removeMemberRequest(business, member.userRecordID) }
        // A reload brings the cached members and joins in line with the server.
        loadMembers(business)
    }

    suspend fun forgetMember(member: BusinessMember, business: Business) {
        requireOwner(business)
        SupabaseService.perform("forget_member") { forgetMemberRequest(business, member) }
        loadMembers(business)
    }

    /** The owner's own name on their member row (called inside [SupabaseService.perform]). */
    suspend fun updateMemberName(business: Business, uid: String, name: String) {
        // Not wrapped in perform here and no owner check, so the caller supplies both.
        setMemberNameSaved(buildJsonObject {
            put("p_business", business.id)
            put("p_user", uid)
            put("p_display_name", name)
        })
    }

    suspend fun updateMyProfile(business: Business, name: String?, phone: String) {
        val me = requireUser()
        // Only the signed-in user's own profile is updated.
        SupabaseService.perform("profile") { updateMyProfileRequest(name, phone, me) }
    }

    // ── the owner's actions that live in other services ─────────────────

    suspend fun rejectRequest(business: Business, request: ShiftRequest, note: String): ShiftRequest? =
        RequestService.reject(request, business, note)

    // An absent member is passed on as a null user id.
    suspend fun resolveReturn(business: Business, request: ShiftRequest, member: BusinessMember?, takerName: String): ShiftRequest? =
        RequestService.resolveReturn(request, business, member?.userRecordID, takerName)

    suspend fun saveTemplate(business: Business, template: ShiftTemplate): ShiftTemplate =
        ScheduleService.saveTemplate(template, business)

    suspend fun deleteTemplate(business: Business, template: ShiftTemplate) =
        ScheduleService.deleteTemplate(template, business)
}
