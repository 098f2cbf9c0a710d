/*
 * Keeps the signed-in user's business memberships in observable state and decides when they are
 * loaded, refreshed per business, merged with locally adopted entries, or cleared. start wires
 * callbacks into other services and launches the launch-time bootstrap. bootstrapIfNeeded
 * serialises bootstrap runs through one shared job and throttles unforced runs to the interval.
 * performBootstrap loads the list and then refreshes each business. refresh coalesces overlapping
 * requests per business through refreshingBusinessIDs and refreshAgain, and recomputeBadge derives
 * a count from cached snapshots after changes. handle routes incoming pushes either to a direct
 * action or to a bounded refresh.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BizLog
import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.BusinessEvents
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.BusinessMembership
import com.lanreren.goldclock.business.model.TrustPolicy
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.business.supabase.SupabaseService
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BusinessSyncCoordinator {
	/**
	 * Ten minutes: 10 * 60_000 = 600_000 ms. It is both the minimum gap between unforced
	 * bootstraps and how long an adopted membership keeps being merged into loaded lists.
	 */
	private const val bootstrapIntervalMs: Long = 10 * 60_000
	private const val featureUsedKey: String = "gc.featureUsed"
	/**
	 * Makes start run its wiring and launches only once per process.
	 */
	private var started: Boolean = false
	private val _memberships =
		MutableStateFlow<List<BusinessMembership>>(emptyList())
	val memberships: StateFlow<List<BusinessMembership>> = _memberships.asStateFlow()
	private val _isBootstrapping = MutableStateFlow(false)
	val isBootstrapping: StateFlow<Boolean> = _isBootstrapping.asStateFlow()
	private val _lastBootstrap = MutableStateFlow<Long?>(null)
	val lastBootstrap: StateFlow<Long?> = _lastBootstrap.asStateFlow()
	private val _badgeCount = MutableStateFlow(0)
	val badgeCount: StateFlow<Int> = _badgeCount.asStateFlow()
	private val _refreshingBusinessIDs =
		MutableStateFlow<Set<String>>(emptySet())
	val refreshingBusinessIDs: StateFlow<Set<String>> = _refreshingBusinessIDs.asStateFlow()
	val lastError = MutableStateFlow<BusinessError?>(null)
	/**
	 * The user id last accepted by start or userDidChange. Comparing against it decides whether a
	 * change is real and whether local data must be wiped.
	 */
	private var knownUser: String? = null
	/**
	 * The bootstrap in flight, if any. bootstrapIfNeeded joins it, so a caller that finds one
	 * running waits for it instead of launching its own.
	 */
	private var bootstrapJob: Job? = null
	/**
	 * Locally adopted memberships, each with the wall-clock millis when it was adopted.
	 * withAdopted discards entries older than bootstrapIntervalMs, and forgetBusiness removes
	 * entries by id.
	 */
	private val adopted = mutableListOf<Pair<BusinessMembership, Long>>()
	/**
	 * Ids whose refresh was requested while a refresh for the same id was running. refresh loops
	 * while its id is still in this set.
	 */
	private val refreshAgain = mutableSetOf<String>()

	private val cache: BusinessCache get() = BusinessCache

	/**
	 * Invoked only by setMemberships. Direct assignments to _memberships, as in userDidChange,
	 * resetLocal and loadCachedMembershipsIfNeeded, do not call it.
	 */
	var onMembershipsChanged: ((List<BusinessMembership>) -> Unit)? = null

	val me: String?
		get() = SupabaseService.userID
	val isEnglish: Boolean get() = LocalUser.isEnglish
	val isSignedIn: Boolean get() = me != null

	val ownedBusinesses: List<BusinessMembership>
		get() = memberships.value.filter { it.isOwner }

	val employeeBusinesses: List<BusinessMembership>
		get() = memberships.value.filter { !it.isOwner }

	fun start() {
		if (started) return
		started = true
		// Records the current user so that userDidChange treats only a different id as a change.
		// The cached list shown at once belongs to this user.
		knownUser = me
		_memberships.value =
			BusinessService.cachedMemberships(knownUser)
		AttendanceService.linkedBusiness =
			{ uid, agreement ->
				BusinessClockHooks.linkedBusiness(uid, agreement)
			}
		AttendanceService.membershipFor =
			{ id -> membership(id) }
		BusinessService.onForgetLocally =
			{ id, _ -> forgetBusiness(id) }
		// Reminders are rebuilt on a role change only once the feature has been used.
		AppRoleStore.onRoleChanged = {
			if (isFeatureUsed) ShiftReminderService.rebuildAll()
		}
		AppRoleStore.shared
		ChatStore.start()
		LeaderboardStore.start()
		Reachability.start()
		GC.scope.launch { bootstrapAtLaunchIfUsed() }
		GC.scope.launch { watchUserId() }
		SubscriptionService.fetchToken()
	}

	/**
	 * In-memory state is cleared on any real change. The cache, payroll, pay, badge, error and
	 * reminders are wiped only when a previous user existed, so a first sign-in keeps whatever was
	 * cached.
	 */
	internal fun userDidChange(id: String?) {
		if (id == knownUser) return
		val hadUser = knownUser != null
		knownUser = id
		_memberships.value = emptyList()
		_lastBootstrap.value = null
		adopted.clear()
		if (hadUser) {
			BizLog.log("the signed-in user changed, dropping the local business data")
			cache.removeAll()
			PayrollStore.removeAll()
			MyPayStore.forget()
			_badgeCount.value = 0
			lastError.value = null
			ShiftReminderService.removeAll()
			GC.scope.launch { SubscriptionService.fetchToken() }
		} else {
			SubscriptionService.resetThrottle()
		}
		// Forces a bootstrap for any non-null id, except when a user signs in from no user while a
		// bootstrap is already running. In that case the running one is left to finish and no
		// second one is forced.
		if (id != null && (hadUser || !_isBootstrapping.value)) {
			GC.scope.launch { bootstrapIfNeeded(force = true) }
		}
	}

	@Suppress("NewApi")
	fun membership(businessID: String): BusinessMembership? {
		return _memberships.value.find { it.business.id == businessID }
	}

	@Suppress("NewApi")
	fun loadCachedMembershipsIfNeeded() {
		// The list is never null, so this acts as isEmpty. Cached memberships fill in only when
		// memory is empty, so a loaded list is not overwritten.
		if (_memberships.value.isNullOrEmpty()) {
			_memberships.value =
				BusinessService.cachedMemberships(me)
		}
	}

	/**
	 * True once markFeatureUsed has run, or whenever any business snapshot is cached, even without
	 * the flag.
	 */
	val isFeatureUsed: Boolean
		@Suppress("NewApi")
		get() = GC.prefs.getBoolean(featureUsedKey, false) ||
			cache.getAll().isNotEmpty()

	@Suppress("NewApi")
	fun markFeatureUsed() {
		GC.prefs.edit().putBoolean(featureUsedKey, true).apply()
	}

	@Suppress("NewApi")
	suspend fun bootstrapAtLaunchIfUsed() {
		if (!isFeatureUsed) return
		AttendanceService.flush()
		bootstrapIfNeeded()
	}

	@Suppress("NewApi")
	suspend fun bootstrapIfNeeded(force: Boolean = false) {
		markFeatureUsed()
		val running = bootstrapJob
		if (running != null) {
			running.join()
			if (!force) return
		}
		val stamp = _lastBootstrap.value
		if (!force && stamp != null &&
			System.currentTimeMillis() - stamp < bootstrapIntervalMs
		) {
			return
		}
		val job = GC.scope.launch { performBootstrap() }
		bootstrapJob = job
		job.join()
		// Clears the field only if it still holds this job, because a forced caller may already
		// have stored a newer one.
		if (bootstrapJob === job) bootstrapJob = null
	}

	@Suppress("NewApi")
	internal suspend fun performBootstrap() {
		_isBootstrapping.value = true
		try {
			AuthService.start()
			val uid = me
			if (uid == null) {
				_memberships.value = emptyList()
				lastError.value = null
				recomputeBadge()
				return
			}
			if (BusinessDemo.isOn()) {
				setMemberships(
					BusinessService.cachedMemberships(uid)
				)
				_lastBootstrap.value = System.currentTimeMillis()
				recomputeBadge()
				return
			}
			try {
				// The list is set before the steps below because they all read _memberships.value.
				setMemberships(
					withAdopted(
						BusinessService.loadMyMemberships(uid)
					)
				)
				_lastBootstrap.value = System.currentTimeMillis()
				lastError.value = null
				SubscriptionService.syncIfNeeded(
					_memberships.value, uid, isEnglish
				)
				BusinessService.resumePendingDeletions()
				refreshAll(light = true)
				MyPayStore.refreshAll(
					_memberships.value
						.filter { !it.isOwner && it.isApproved }
						.map { it.id }
				)
				for (m in _memberships.value) {
					if (m.isOwner) {
						AttendanceService.loadAllHistory(m.business)
					}
				}
			} catch (e: Exception) {
				BizLog.error("load my businesses", e)
				lastError.value = SupabaseService.map(e)
				// On failure the cached list plus adopted entries is used, and lastBootstrap is
				// left unchanged, so the next unforced call retries instead of waiting the
				// interval.
				setMemberships(
					withAdopted(
						BusinessService.cachedMemberships(uid)
					)
				)
			}
			recomputeBadge()
		} finally {
			_isBootstrapping.value = false
		}
	}

	@Suppress("NewApi")
	suspend fun reloadMemberships() {
		val uid = me ?: return
		try {
			setMemberships(
				withAdopted(
					BusinessService.loadMyMemberships(uid)
				)
			)
			_lastBootstrap.value = System.currentTimeMillis()
			SubscriptionService.syncIfNeeded(
				_memberships.value, uid, isEnglish, force = true
			)
		} catch (e: Exception) {
			lastError.value = SupabaseService.map(e)
		}
		recomputeBadge()
	}

	private fun setMemberships(next: List<BusinessMembership>) {
		_memberships.value = next
		onMembershipsChanged?.invoke(next)
	}

	@Suppress("NewApi")
	suspend fun refreshAll(light: Boolean) {
		for (m in _memberships.value) refresh(m, light)
	}

	@Suppress("NewApi")
	suspend fun refresh(given: BusinessMembership, light: Boolean = false): BusinessError? {
		if (BusinessDemo.isOn()) return null
		val id = given.business.id
		if (id in _refreshingBusinessIDs.value) {
			refreshAgain += id
			return null
		}
		_refreshingBusinessIDs.value =
			_refreshingBusinessIDs.value + id
		var pass = 0
		var error: BusinessError? = null
		try {
			// a refresh requested while this one runs gets another pass, at most 3 in all
			do {
				refreshAgain -= id
				pass += 1
				error = refreshPass(given, light)
			} while (id in refreshAgain && pass < 3)
		} finally {
			_refreshingBusinessIDs.value =
				_refreshingBusinessIDs.value - id
		}
		// Runs after the refreshing flag is cleared, whether or not the last pass failed.
		BusinessEvents.dataDidChange.tryEmit(id)
		recomputeBadge()
		return error
	}

	private suspend fun refreshPass(given: BusinessMembership, light: Boolean): BusinessError? {
		// Re-reads the membership because an earlier pass may have replaced it. The cached
		// business, when present, is preferred over the membership's copy.
		var m = membership(given.business.id) ?: given
		val snapshot = cache.snapshot(m.business.id)
		val biz = snapshot?.business ?: m.business
		val cal = biz.calendar
		val now = Instant.now()
		try {
			// Three branches: owner, approved employee, and anyone else, who is treated as
			// awaiting approval.
			if (m.isOwner) {
				val (loaded, _) =
					BusinessService.loadMembers(biz)
				RequestService.loadRequests(
					biz, TrustPolicy.approvedUserIDs(loaded, biz)
				)
				val week1 = ScheduleService.loadWeek(biz, cal.weekStart(now))
				val week2 = ScheduleService.loadWeek(
					biz, cal.weekStart(1, now)
				)
				// The invite and templates load only on full refreshes, and their failures are
				// swallowed so they cannot fail the pass.
				if (!light) {
					try {
						BusinessService.currentInvite(biz)
					} catch (_: Exception) {
					}
					try {
						ScheduleService.loadTemplates(biz)
					} catch (_: Exception) {
					}
				}
				cache.snapshot(biz.id)?.let { snap ->
					RequestService.expireStale(
						biz, snap.requests, snap.shifts
					)
				}
				val uid = me
				if (uid != null && biz.isActive) {
					// Each loadWeek result is used as a pair of schedule and shifts. Only shifts
					// assigned to this user, across the current and next week, feed the reminders.
					val mine = (week1.second + week2.second)
						.filter { it.isAssigned(uid) }
					ShiftReminderService.rebuild(mine, biz, isEnglish)
				} else {
					ShiftReminderService.remove(biz)
				}
			} else if (m.isApproved) {
				val (loaded, _) =
					BusinessService.loadMembers(biz)
				RequestService.loadRequests(
					biz, TrustPolicy.approvedUserIDs(loaded, biz)
				)
				val week1 = ScheduleService.loadWeek(biz, cal.weekStart(now))
				val week2 = ScheduleService.loadWeek(
					biz, cal.weekStart(1, now)
				)
				// The window runs from one day before now to fifteen days after it, at 86400
				// seconds a day.
				val mine = ScheduleService.loadMyShifts(
					biz,
					now.minusSeconds(86400),
					now.plusSeconds(15 * 86400)
				)
				if (biz.isActive) {
					ShiftReminderService.rebuild(
						mine, biz, isEnglish
					)
					for (sched in listOfNotNull(week1.first, week2.first)) {
						if (sched.constraintsDeadline != null) {
							ShiftReminderService.scheduleConstraintsReminder(
								sched, biz, isEnglish
							)
						}
					}
				} else {
					ShiftReminderService.remove(biz)
				}
				val uid = me
				// Re-export runs only with calendar access and when some shift ids were already
				// exported. A failed export is ignored, and stale events are still removed.
				if (CalendarExportService.hasAccess && uid != null &&
					CalendarExportService.exportedShiftIDs.isNotEmpty()
				) {
					val ids = CalendarExportService.exportedShiftIDs
					try {
						CalendarExportService.export(
							mine.filter { it.id in ids }, biz, isEnglish
						)
					} catch (_: Exception) {
					}
					val mineIDs = mine.map { it.id }.toSet()
					// Stale means: a cached shift that was exported, is outside this user's window
					// and is not assigned to them. Its calendar event is removed.
					val stale = ((cache.snapshot(biz.id)?.shifts?.values)
						?: emptyList())
						.filter { it.id in ids && it.id !in mineIDs && !it.isAssigned(uid) }
						.map { it.id }
					if (stale.isNotEmpty()) CalendarExportService.removeEvents(stale)
				}
			} else {
				val uid = me
				// Polls the user's own member and join rows. When either differs, the membership
				// is replaced. If it is now approved, the subscription sync is forced with a reset
				// throttle.
				if (uid != null) {
					ShiftReminderService.remove(biz)
					val refreshed = BusinessService.fetchMember(biz, uid)
					val join = BusinessService.fetchJoin(biz, uid)
					if (refreshed != m.member || join != m.join) {
						val updated = m.copy(member = refreshed, join = join)
						replace(updated)
						m = updated
						if (m.isApproved) {
							SubscriptionService.resetThrottle()
							SubscriptionService.syncIfNeeded(
								_memberships.value, uid, isEnglish,
								force = true
							)
						}
					}
				}
			}
			lastError.value = null
		} catch (e: CancellationException) { throw e /* cancellation is not reported as an error */
		} catch (e: Exception) {
			BizLog.error("refresh ${biz.name}", e)
			val mapped = SupabaseService.map(e)
			lastError.value = mapped
			return mapped
		}
		return null
	}

	@Suppress("NewApi")
	fun forgetBusiness(businessID: String) {
		setMemberships(
			_memberships.value.filter { it.id != businessID }
		)
		adopted.removeAll { it.first.id == businessID }
		recomputeBadge()
	}

	fun adopt(m: BusinessMembership) {
		// Drops any earlier adoption of the same id so that only the newest timestamp counts.
		adopted.removeAll { it.first.id == m.id }
		adopted += (m to System.currentTimeMillis())
		replace(m)
	}

	// adds memberships adopted locally within the last interval that the loaded list lacks
	private fun withAdopted(
		loaded: List<BusinessMembership>
	): List<BusinessMembership> {
		// With now = 1_000_000, entries stamped before 400_000 are discarded. A loaded entry wins
		// over an adopted one with the same id.
		val cutoff = System.currentTimeMillis() - bootstrapIntervalMs
		adopted.removeAll { it.second < cutoff }
		val merged = loaded.toMutableList()
		for ((m, _) in adopted) {
			if (merged.none { it.id == m.id })
				merged += m
		}
		return merged
	}

	private fun replace(m: BusinessMembership) {
		val list = _memberships.value.toMutableList()
		val i = list.indexOfFirst { it.id == m.id }
		// Updates in place, keeping the order, or appends when the id is absent.
		if (i >= 0) list[i] = m else list += m
		setMemberships(list)
	}

	@Suppress("NewApi")
	suspend fun handle(
		push: BusinessPush, timeoutMs: Long = 20_000
	): Boolean {
		val businessID = push.businessID
		if (_memberships.value.isNullOrEmpty())
			_memberships.value =
				BusinessService.cachedMemberships(me)
		if (push.kind == "chat.report.admin") return true
		if (push.isChat) {
			ChatStore.pushArrived(push)
			return true
		}
		if (push.kind == "work.silent") {
			val bizMembership = membership(businessID)
			if (bizMembership != null && bizMembership.isOwner) {
				try {
					val snap = cache.snapshot(businessID)
					val biz = snap?.business
						?: bizMembership.business
					AttendanceService.loadOpen(biz)
				} catch (_: Exception) {}
			}
			BusinessEvents.dataDidChange.tryEmit(businessID)
			return true
		}
		if (push.kind == "pay.changed")
			MyPayStore.refresh(businessID)
		val needsRefresh =
			!(membership(businessID) != null && !push.changesMembership)
		val m = membership(businessID)
		if (m != null) {
			withTimeoutOrNull(timeoutMs) {
				refresh(m)
				loadPushedWeekIfNeeded(push, m)
			}
		}
		if (needsRefresh) GC.scope.launch { reloadMemberships() }
		return true
	}

	@Suppress("NewApi")
	internal suspend fun loadPushedWeekIfNeeded(
		push: BusinessPush,
		m: BusinessMembership
	) {
		// Only weeks outside the current and next week are loaded, since refreshPass already loads
		// those two. A key that weekStart cannot turn into a date ends the call silently.
		val key = push.weekKey ?: return
		val snap = cache.snapshot(m.business.id)
		val biz = snap?.business ?: m.business
		val cal = biz.calendar
		val now = Instant.now()
		val loaded = setOf(
			cal.weekKey(now), cal.weekKey(cal.weekStart(1, now))
		)
		if (key in loaded) return
		val start = cal.weekStart(key) ?: return
		try {
			ScheduleService.loadWeek(biz, start)
		} catch (_: Exception) {
		}
		BusinessEvents.dataDidChange.tryEmit(biz.id)
	}

	@Suppress("NewApi")
	suspend fun userNameDidChange() {
		val name = LocalUser.displayName
		val uid = me ?: return
		if (!isFeatureUsed || name.isEmpty()) return
		try {
			AuthService.setDisplayName(name)
		} catch (_: Exception) {
		}
		for (m in _memberships.value) {
			if (m.isOwner) {
				try {
					SupabaseService.perform("update_member") {
						BusinessService.updateMemberName(m.business, uid, name)
					}
				} catch (_: Exception) {
				}
			} else {
				try {
					val phone = m.join?.phone ?: ""
					BusinessService.updateMyProfile(
						m.business, name, phone
					)
				} catch (_: Exception) {
				}
			}
		}
	}

	@Suppress("NewApi")
	fun languageDidChange() {
		if (!isFeatureUsed) return
		SubscriptionService.resetThrottle()
		GC.scope.launch { reloadMemberships() }
	}

	@Suppress("NewApi")
	fun resetLocal() {
		_memberships.value = emptyList()
		_lastBootstrap.value = null
		lastError.value = null
		_badgeCount.value = 0
		cache.eraseForCurrentUser()
		SubscriptionService.resetThrottle()
		ShiftReminderService.removeAll()
	}

	@Suppress("NewApi")
	fun recomputeBadge() {
		val uid = me
		if (uid == null) {
			_badgeCount.value = 0
			return
		}
		var total = 0
		for (m in _memberships.value) {
			val snapshot = cache.snapshot(m.business.id)
				?: continue
			if (m.isOwner) {
				total +=
					BusinessService.pendingJoins(snapshot.members, snapshot.joins).size
				total += snapshot.requests.count { it.isReadyForApproval }
			} else if (m.isApproved) {
				total += snapshot.requests.count {
					it.isPending && it.isSwap &&
						it.targetUserID == uid &&
						it.targetAccepted == 0
				}
			}
		}
		_badgeCount.value = total
	}
}
