package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.supabase.SupabaseService
import com.lanreren.goldclock.pay.ShiftRecord
import java.time.Instant
import java.util.UUID

/**
 * The bridge between the clock and the business layer. Call sites pass an optional
 * [plannedShiftID]; from it + the cached business data resolve the linked business,
 * pre-start geofence checks, and kick clock-in/geofence/attendance. History-side
 * changes run through [AttendanceService].
 */
object BusinessClockHooks {

    /** The business a shift or session is linked to: the shift's own business first, then the profile. */
    fun linkedBusiness(plannedShiftID: String?, profileBusinessID: String?): Business? {
        BusinessSyncCoordinator.loadCachedMembershipsIfNeeded()
        plannedShiftID?.let { sid ->
            for (m in BusinessSyncCoordinator.memberships.value) {
                // Memberships neither owned nor approved are skipped, so a pending request never
                // claims a shift.
                if (!m.isOwner && !m.isApproved) continue
                val shift = BusinessCache.snapshot(m.business.id)?.shifts?.get(sid)
                // The first membership whose cached snapshot holds the shift id wins; with no
                // match, the profile business is the fallback.
                if (shift != null) return m.business
            }
        }
        profileBusinessID?.let { bid ->
            val m = BusinessSyncCoordinator.membership(bid)
            if (m != null && (m.isOwner || m.isApproved)) return m.business
        }
        return null
    }

    /**
     * The business a quick Start could put the worker on unscheduled hours for —
     * null unless every gate holds: no shift link, the active job is an approved
     * non-owner, non-manager membership, no published shift in the two-hour start
     * window, and the business is active.
     */
    fun unscheduledBusiness(plannedShiftID: String?, profileBusinessID: String?): Business? {
        // A shift link always yields null here, so a scheduled start never counts as unscheduled
        // hours.
        if (plannedShiftID != null) return null // a shift link governs instead
        val biz = linkedBusiness(null, profileBusinessID)?.takeIf { it.isActive } ?: return null
        val membership = BusinessSyncCoordinator.membership(biz.id)
        // Owners, unapproved members and managers never get an unscheduled business.
        if (membership == null || membership.isOwner || !membership.isApproved || membership.member?.isManager == true) return null
        val me = SupabaseService.userID ?: return null
        val now = Instant.now()
        val shifts = BusinessCache.snapshot(biz.id)?.shifts?.values ?: emptyList()
        val scheduled = shifts.any {
            // The start window opens two hours (7200 s) before start: a 09:00 to 17:00 shift
            // counts from 07:00 until just before 17:00.
            it.isAssigned(me) && it.status == ShiftStatus.PUBLISHED &&
                !now.isBefore(it.startTime.minusSeconds(7200L)) &&
                now.isBefore(it.endTime)
        }
        return if (scheduled) null else biz
    }

    /**
     * Pre-start gate for a business-linked clock-in: geofence presence → a prompt
     * for the UI to show when the worker's outside or the location is unavailable.
     * Null = OK to start (inside, no location set, or location unavailable for a
     * reason other than permission when the geofence isn't required).
     */
    suspend fun checkBeforeStart(plannedShiftID: String?, profileBusinessID: String?): GeofencePrompt? {
        // With no linked business there is nothing to gate, so the start goes ahead.
        val biz = linkedBusiness(plannedShiftID, profileBusinessID) ?: return null
        if (!biz.geofenceActive) return null
        return when (val presence = GeofenceService.presence(biz)) {
            is GeofenceService.Presence.Inside -> null
            is GeofenceService.Presence.Outside ->
                if (biz.geofenceMode == GeofenceMode.REQUIRED)
                    // In required mode being outside blocks the start; in any other mode it only
                    // warns.
                    GeofencePrompt.Blocked(presence.distance, biz.geofenceRadius, biz.name)
                else GeofencePrompt.WarnOutside(presence.distance, biz.geofenceRadius, biz.name, plannedShiftID)
            is GeofenceService.Presence.Unknown ->
                if (presence.reason == GeofenceService.Presence.Reason.NO_LOCATION_SET) null
                else {
                    // Denied and restricted are permission problems; other unknown reasons are
                    // not.
                    val perm = presence.reason == GeofenceService.Presence.Reason.DENIED ||
                        presence.reason == GeofenceService.Presence.Reason.RESTRICTED
                    when {
                        // Required mode always prompts when location is unknown, with the
                        // permission flag passed through.
                        biz.geofenceMode == GeofenceMode.REQUIRED ->
                            GeofencePrompt.LocationUnavailable(biz.name, perm, plannedShiftID, false)
                        // Outside required mode, only a permission problem prompts, and that
                        // prompt is flagged as optional.
                        perm -> GeofencePrompt.LocationUnavailable(biz.name, true, plannedShiftID, true)
                        else -> null
                    }
                }
        }
    }

    /** A shift just started on the worker's phone: attendance fact + exit monitoring. */
    fun shiftDidStart(plannedShiftID: String?, profileBusinessID: String?, sessionID: UUID, start: Instant) {
        // The attendance fact is recorded before exit monitoring starts, and monitoring runs only
        // for a linked business.
        AttendanceService.clockIn(sessionID, start, plannedShiftID, profileBusinessID)
        linkedBusiness(plannedShiftID, profileBusinessID)?.let { GeofenceService.startExitMonitoring(it) }
    }

    fun shiftDidPause(sessionID: UUID?, workedSeconds: Double) {
        sessionID?.let { AttendanceService.clockPaused(it, workedSeconds) }
    }

    fun shiftDidResume(sessionID: UUID?, workedSeconds: Double, since: Instant) {
        sessionID?.let { AttendanceService.clockResumed(it, workedSeconds, since) }
    }

    /** A reset discarded the running span: re-anchor the running fact to the new start. */
    fun shiftDidReset(sessionID: UUID?, start: Instant) {
        sessionID?.let { AttendanceService.clockReset(it, start) }
    }

    fun shiftDidEnd(sessionID: UUID?, record: ShiftRecord) {
        // Monitoring stops even without a session id, so an unlinked end still ends monitoring.
        GeofenceService.stopExitMonitoring()
        sessionID?.let { AttendanceService.clockOut(it, record) }
    }

    /**
     * Live session migration to another business: retract the old session's self-report,
     * register a fresh one, and move exit monitoring.
     * Carries paused + resumed state so a phase move is lossless.
     */
    fun sessionDidMove(
        old: UUID, uuid: UUID, start: Instant, profileBusinessID: String?,
        workedSeconds: Double, runningSince: Instant?,
    ) {
        // The old session is retracted first so the move never leaves two live self-reports.
        AttendanceService.retract(old)
        // The moved session carries no shift link, since the plan belongs to the old business.
        AttendanceService.clockIn(uuid, start, null, profileBusinessID)
        // A running session is resumed from its running start; a paused one is paused with the
        // same worked seconds.
        if (runningSince != null) {
            AttendanceService.clockResumed(uuid, workedSeconds, runningSince)
        } else {
            AttendanceService.clockPaused(uuid, workedSeconds)
        }
        GeofenceService.stopExitMonitoring()
        // Monitoring follows the profile business only, matching the null shift link above.
        linkedBusiness(plannedShiftID = null, profileBusinessID)?.let { GeofenceService.startExitMonitoring(it) }
    }

    /** Past-shift edit at the source: fold the corrected record's numbers into its attendance row. */
    fun historyDidChange(edited: ShiftRecord) = AttendanceService.recordEdited(edited)

    /** The name of the business that locks [record], or null when editable. */
    fun lockingBusiness(record: ShiftRecord): String? = AttendanceService.lockingBusinessName(record.id)

    fun historyDidDelete(deleted: ShiftRecord) = AttendanceService.recordDeleted(deleted)
}
