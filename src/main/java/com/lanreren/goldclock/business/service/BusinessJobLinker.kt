package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.pay.ShiftRecord
import java.time.Instant

/**
 * Lazy job reconciliation: the business appears as a job in the worker's career.
 * Pending = active non-owner approved staff minus covered (a profile is linked)
 * minus already-handled. Profile mutations: `businessID` (at most one link),
 * hourly from the My Pay store.
 */
object BusinessJobLinker {

    /**
     * Holds "newProfileId|previousActiveId" while a job switch waits for the running shift to end.
     */
    private const val CHOOSE_AFTER_SHIFT_KEY = "gc.job.chooseAfterShift"

    /**
     * One handled flag per business, so a dismissed or created job is never offered again.
     */
    private fun handledKey(businessID: String) = "gc.job.handled.$businessID"

    fun isHandled(businessID: String): Boolean = GC.prefs.getBoolean(handledKey(businessID), false)

    fun markHandled(businessID: String) {
        GC.prefs.edit().putBoolean(handledKey(businessID), true).apply()
    }

    /** The pending businesses among approved memberships, given the career. */
    fun pending(memberships: List<BusinessMembership>, profiles: List<StoredProfile>): List<Business> =
        memberships
            .filter { !it.isOwner && it.isApproved && it.business.isActive }
            .filter { m -> !isHandled(m.business.id) && profiles.none { it.businessID == m.business.id } }
            .map { it.business }

    /** Create jobs for every pending business, right now. */
    fun reconcile(memberships: List<BusinessMembership>, earnings: EarningsViewModel) {
        // A deferred switch is applied first, so a job queued during a past shift is chosen before
        // new ones are made.
        chooseDeferredJob(earnings)
        pending(memberships, earnings.state.value.profiles).forEach { createJob(it, earnings) }
    }

    fun createJob(business: Business, earnings: EarningsViewModel): StoredProfile {
        val st = earnings.state.value
        // A saved My Pay rate comes first; without one, the first job takes the current wage and
        // later jobs start at 0.0.
        val rate = MyPayStore.hourly(business.id) ?: if (st.profiles.isEmpty()) st.wage else 0.0
        val profile = StoredProfile(name = business.name, hourlyWage = rate, businessID = business.id)
        // Any other profile linked to this business is unlinked so the new job holds the only
        // link.
        val profiles = st.profiles.map { p ->
            if (p.businessID == business.id) p.copy(businessID = null) else p // at most one link
        } + profile
        earnings.saveProfiles(profiles)
        // Select it now only when idle, else defer the switch to after the running shift ends.
        if (st.phase == Phase.IDLE) {
            earnings.selectProfile(profile)
        } else {
            // The previous active id is stored, empty when there was none, so the switch can be
            // dropped if the user picks another job meanwhile.
            GC.prefs.edit().putString(CHOOSE_AFTER_SHIFT_KEY, "${profile.id}|${st.activeProfileId ?: ""}").apply()
        }
        // Marked handled only after saving, so a failure before this point leaves the business
        // pending.
        markHandled(business.id)
        BizLog.log("job created for ${business.name}")
        return profile
    }

    fun chooseDeferredJob(earnings: EarningsViewModel) {
        val st = earnings.state.value
        // Nothing happens while a shift runs, and the marker stays for a later idle call.
        if (st.phase != Phase.IDLE) return
        val marker = GC.prefs.getString(CHOOSE_AFTER_SHIFT_KEY, null) ?: return
        // The marker is removed before the checks, so a stale one is used at most once.
        GC.prefs.edit().remove(CHOOSE_AFTER_SHIFT_KEY).apply()
        val parts = marker.split("|")
        // The switch applies only when the active job is unchanged since it was queued.
        if (parts.size != 2 || (st.activeProfileId ?: "") != parts[1]) return
        val profile = st.profiles.firstOrNull { it.id == parts[0] } ?: return
        // The job is not selected if its link was removed in the meantime.
        if (profile.businessID != null) earnings.selectProfile(profile)
    }

    /** Move the link to [profile] (same one-link rule), mark handled. */
    fun link(profile: StoredProfile, business: Business, earnings: EarningsViewModel) {
        val profiles = earnings.state.value.profiles.map { p ->
            when {
                // The target comes first in the when, so it stays linked even when it already
                // holds the link; any other profile holding it is unlinked.
                p.id == profile.id -> p.copy(businessID = business.id)
                p.businessID == business.id -> p.copy(businessID = null)
                else -> p
            }
        }
        earnings.saveProfiles(profiles)
        markHandled(business.id)
    }

    /**
     * The business the ACTIVE job is linked to. Null for an unlinked job, an
     * inactive business, an unapproved membership, or an owner tracking their own job.
     */
    fun activeBusiness(earnings: EarningsViewModel): BusinessMembership? {
        val bid = earnings.state.value.activeProfile?.businessID ?: return null
        // Owners and unapproved members yield null even when the job is linked.
        val m = BusinessSyncCoordinator.membership(bid)?.takeIf { !it.isOwner && it.isApproved } ?: return null
        return m.takeIf { it.business.isActive }
    }

    /**
     * The published shift to start from the dash: the earliest not-ended shift
     * not in [done], assigned to the signed-in user in the cached snapshot,
     * within the start window (two hours ahead), for the given business.
     * Null on any gate failure.
     */
    fun startableShift(
        businessID: String?,
        done: Set<String> = emptySet(),
        now: Instant = Instant.now(),
    ): Shift? {
        val bid = businessID ?: return null
        val me = BusinessSyncCoordinator.me ?: return null
        BusinessSyncCoordinator.membership(bid)?.takeIf { !it.isOwner && it.isApproved } ?: return null
        // The earliest startable shift wins; shifts already clocked, listed in done, are skipped.
        return BusinessCache.snapshot(bid)?.shiftsAssignedTo(me).orEmpty()
            .filter { s ->
                s.status == ShiftStatus.PUBLISHED &&
                    s.id !in done &&
                    s.endTime.isAfter(now) &&
                    !now.isBefore(s.startTime.minusSeconds(7200L))
            }
            .minByOrNull { it.startTime }
    }

    /**
     * Plan ids this device clocked in the trailing 36h: the planned shift ids of
     * the leading run of local shift records started within that window.
     */
    fun clockedShiftIDs(earnings: EarningsViewModel): Set<String> {
        val done = Instant.now().minusSeconds(36 * 3600L)
        // takeWhile assumes the newest records come first and stops at the first record older than
        // 36 hours.
        return earnings.state.value.shifts.takeWhile { it.startDate.isAfter(done) }
            .mapNotNull { it.plannedShiftID }.toSet()
    }
}
