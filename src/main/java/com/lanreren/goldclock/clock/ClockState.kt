package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.service.GeofencePrompt
import com.lanreren.goldclock.data.Goal
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.data.StoredSession
import com.lanreren.goldclock.data.TaskBox
import com.lanreren.goldclock.pay.Granularity
import com.lanreren.goldclock.pay.OvertimeTiers
import com.lanreren.goldclock.pay.PersonalPay
import com.lanreren.goldclock.pay.ShiftBreakdown
import com.lanreren.goldclock.pay.ShiftRecord
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.max

/**
 * The app's full observable state, with a derived layer of money math.
 */
data class ClockState(
    val settings: Settings = Settings(),
    val profiles: List<StoredProfile> = emptyList(),
    val activeProfileId: String? = null,
    val shifts: List<ShiftRecord> = emptyList(),
    val session: StoredSession? = null, // non-null = a shift in progress
    val goals: List<Goal> = emptyList(),
    val boxes: List<TaskBox> = emptyList(),
    val now: Instant = Instant.now(),
    val loaded: Boolean = false,
    val flashLabel: String? = null,
    val millionaireToastMessage: String? = null,
    val shiftStartBanner: String? = null,
    /** Pending early-release confirmation, if any. */
    val pendingEarlyRelease: EarlyReleaseContext? = null,
    /** True while a location check is in progress. */
    val isCheckingLocation: Boolean = false,
    /** Runtime toggle: Elon Mode. When on, `wage` returns 999_999 without
     *  touching `settings`. */
    val elonMode: Boolean = false,
    /** Id of the element the tutorial currently highlights. */
    val tutorialHighlightID: String? = null,
    /** Revision counter for design changes. `0` by default. */
    val designRevision: Int = 0,
    /** Geofencing prompt. `null` = no active prompt. */
    val geofencePrompt: GeofencePrompt? = null,
    val unplannedPrompt: String? = null,
) {
    // ── Core state ──
    val phase: Phase
        get() =
            when (val s = session) {
                // A session with no open segment start is treated as paused, not idle, so its
                // accumulated time still counts.
                null -> Phase.IDLE
                else -> if (s.segmentStartMs != null) Phase.RUNNING else Phase.PAUSED
            }

    /**
     * When activeProfileId is null or matches no profile, the result is null and pay falls back to
     * the hourly rule.
     */
    val activeProfile: StoredProfile?
        get() = profiles.firstOrNull { it.id == activeProfileId }

    // ── Directional localization ──
    val isEnglish: Boolean get() = settings.isEnglish

    /** Pick the right string for the current layout. */
    fun s(
        he: String,
        en: String,
    ): String = if (isEnglish) en else he

    // ── Pay rate ──
    val symbol: String get() = settings.symbol
    val overtime: OvertimeTiers get() = settings.overtime
    /**
     * The user's hourly wage, or a ghost value of 999,999 when Elon
     * Mode is engaged.
     */
    val wage: Double
        get() = if (elonMode) 999_999.0 else settings.wage
    /**
     * For example a wage of 36 gives 0.01 per second, 0.6 per minute and 0.0001 per hundredth of a
     * second.
     */
    val perSecond: Double get() = wage / 3600
    val perMinute: Double get() = perSecond * 60
    val perHour: Double get() = wage
    val perCenti: Double get() = perSecond / 100

    // ── Goal + Cumulative streak ──
    val goal: Double get() = settings.goal

    /** Start of the open shift.
     *  Null when there's no active session — callers fall back to `now`. */
    val shiftStartDate: Instant? get() = session?.let { Instant.ofEpochMilli(it.startMs) }

    /**
     * Daily rate derived from the active profile's monthly salary and the
     * shift's start date. 0 when there is no monthly active profile.
     */
    val dailyRateFromActiveProfile: Double
        get() {
            val profile = activeProfile ?: return 0.0
            if (!profile.monthly) return 0.0
            // Without an open shift the daily rate is worked out against `now`, so its value can
            // change as `now` moves.
            return PersonalPay.dailyRate(profile.monthlySalary, shiftStartDate ?: now)
        }

    /** The payment rule for the active profile. */
    val payRule: PersonalPay.Rule
        get() {
            val profile = activeProfile
            // A monthly profile uses its daily rate and daily hours and ignores `wage` and
            // overtime tiers, so Elon Mode has no effect here.
            return if (profile != null && profile.monthly) {
                PersonalPay.Rule.Monthly(dailyRateFromActiveProfile, profile.dailyHours)
            } else {
                // Hourly or no active monthly profile → the hourly rule.
                PersonalPay.Rule.Hourly(wage, overtime)
            }
        }

    /** Bank stored in the session, or `null` when none is stored. */
    val payBank: PersonalPay.Bank?
        get() {
            // The bank is used only when both values are stored; one of them alone is ignored and
            // the result is null.
            val earnings = session?.bankEarnings
            val atSecond = session?.bankAtSecond
            return if (earnings != null && atSecond != null) {
                PersonalPay.Bank(earnings, atSecond)
            } else {
                null
            }
        }

    val elapsed: Double
        get() =
            session?.let {
                // A running session adds the open segment from segmentStartMs to `now` on top of
                // `accumulated`; a paused one has no segment start, so only `accumulated` counts.
                PersonalPay.elapsed(it.accumulated, it.segmentStartMs?.let(Instant::ofEpochMilli), now)
            } ?: 0.0

    /** Pay for the given seconds of work under the current rule and bank. */
    fun computeEarnings(seconds: Double): Double = PersonalPay.earnings(seconds, payRule, payBank)

    /**
     * Uses the live `elapsed`, so it is only as current as the last update of `now`.
     */
    val sessionEarnings: Double get() = computeEarnings(elapsed)

    // ── Period totals ──
    private fun total(
        granularity: Granularity,
        sameAs: Instant = now,
    ): Double = PersonalPay.total(shifts, sessionEarnings, shiftStartDate, sameAs, granularity)

    val todayTotal: Double get() = total(Granularity.DAY)
    val weekTotal: Double get() = total(Granularity.WEEK)
    val monthTotal: Double get() = total(Granularity.MONTH)
    /**
     * Counts stored shifts only; the live session is added separately in `cumulativeTotal`.
     */
    val allTimeEarnings: Double get() = shifts.sumOf { it.earnings }
    val cumulativeTotal: Double get() = allTimeEarnings + sessionEarnings

    /**
     * Estimated working hours until `goal` is reached at the current hourly
     * rate (cumulative includes the live session).
     * `Double.POSITIVE_INFINITY` when the rate is not positive.
     */
    fun hoursRemaining(goal: Goal): Double {
        // Clamped at zero, so a goal already passed gives 0 hours, not a negative value.
        val remaining = max(0.0, goal.targetAmount - cumulativeTotal)
        // A non-positive wage would divide by zero.
        if (perHour <= 0) return Double.POSITIVE_INFINITY
        // For example 1,000 remaining at 50 per hour gives 20 hours.
        return remaining / perHour
    }

    /**
     * Overtime breakdown for an arbitrary shift duration at the given wage.
     */
    fun breakdown(
        duration: Double,
        wage: Double = this.wage,
    ): ShiftBreakdown = PersonalPay.breakdown(duration, wage, overtime)

    // ── Dashboard taskbox summary (StatusBar) ──
    val openTaskCount: Int
        get() = boxes.sumOf { b -> b.items.count { !it.isDone } }
    /**
     * Takes the first open item of the first box that has one, in list order.
     */
    val firstOpenTask: String? get() = boxes.firstNotNullOfOrNull { b -> b.items.firstOrNull { !it.isDone }?.title }

    // ── Recent performance + trend ──
    /** Day totals for the last five days, oldest first, counted back from `now`. */
    val lastDays: List<Double>
        get() =
            (4 downTo 0).map { daysAgo ->
                val sliceEnd = now.minus(daysAgo.toLong(), ChronoUnit.DAYS)
                total(Granularity.DAY, sliceEnd)
            }

    /** This week vs the week seven days earlier; `null` when that week was zero. */
    val weekTrend: Double?
        get() {
            val lastWeekAt = now.minus(7, ChronoUnit.DAYS)
            val lastWeek = total(Granularity.WEEK, lastWeekAt)
            // A zero or negative comparison week would make the ratio undefined or flip its sign,
            // so no trend is reported. For example 120 this week against 100 then gives 0.2.
            if (lastWeek <= 0) return null
            return (weekTotal - lastWeek) / lastWeek
        }
}
