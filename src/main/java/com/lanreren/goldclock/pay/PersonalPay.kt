package com.lanreren.goldclock.pay

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Renders [value] with thousands separators and [decimals] fixed decimals, half-up rounded. */
fun formatMoney(value: Double, symbol: String, decimals: Int): String {
    // Going through the double's shortest string keeps 2.675 at 2.675, so it rounds half-up to
    // 2.68; the exact binary value would give 2.67.
    val bd = BigDecimal(value.toString()).setScale(decimals, RoundingMode.HALF_UP)
    // US symbols fix the separators to "," and "." whatever the device locale.
    val otherSymbols = DecimalFormatSymbols(Locale.US)
    val pattern = buildString {
        append("#,##0")
        if (decimals > 0) append(".").append("0".repeat(decimals))
    }
    val f = DecimalFormat(pattern, otherSymbols)
    return symbol + f.format(bd)
}

/**
 * Wraps content in U+2066 LEFT-TO-RIGHT ISOLATE / U+2069 POP DIRECTIONAL
 * ISOLATE so digits/currency never reorder under the surrounding RTL (Hebrew)
 * context.
 */
fun ltr(text: String): String = "\u2066" + text + "\u2069"

/** Hours and minutes, in English ("2h 5m") or Hebrew abbreviations. */
fun formatDurationHM(seconds: Double, english: Boolean): String {
    // Fractional seconds are truncated, and minutes are always shown, so 59.9 seconds prints "0m".
    val total = seconds.toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    return if (english) {
        (if (h > 0) "${h}h " else "") + "${m}m"
    } else {
        (if (h > 0) "$h שע' " else "") + "$m דק'"
    }
}

fun formatDurationHMS(seconds: Double): String {
    val total = seconds.toLong()
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    // The hour field appears only from one hour on: 3725 seconds gives "1:02:05", 125 gives
    // "02:05".
    return if (h > 0) {
        String.format(Locale.US, "%d:%02d:%02d", h, m, s)
    } else {
        String.format(Locale.US, "%02d:%02d", m, s)
    }
}

/** Plain integer string when [value] is whole, otherwise the raw double string. */
fun plainNumber(value: Double): String =
    if (value == floor(value) && abs(value) < 1e15) value.toLong().toString() else value.toString()

/**
 * The app's earnings formulas for hourly and monthly pay, as pure functions.
 *
 * Calendar derivations ([workingDays], [dailyRate], [samePeriod], [total],
 * [sessionShare]) take a zone that defaults to [zone], the machine time zone.
 */
object PersonalPay {
  var zone: ZoneId = ZoneId.systemDefault()

  /**
   * Weeks start on Sunday, and a one-day minimum means the week holding the first of January is
   * week one.
   */
  private val sundayFirst = WeekFields.of(DayOfWeek.SUNDAY, 1)

  /**
   * Whether two instants fall in the same day, week, or month **in [zone]**.
   * Weeks start on Sunday.
   */
  fun samePeriod(a: Instant, b: Instant, granularity: Granularity, zone: ZoneId = PersonalPay.zone): Boolean {
    val da = a.atZone(zone).toLocalDate()
    val db = b.atZone(zone).toLocalDate()
    return when (granularity) {
      Granularity.DAY -> da == db
      Granularity.MONTH -> da.year == db.year && da.month == db.month
      // Week-based year and week number are compared together, so a Sunday–Saturday week that
      // spans the new year still counts as one week.
      Granularity.WEEK ->
        da.get(sundayFirst.weekBasedYear()) == db.get(sundayFirst.weekBasedYear()) &&
          da.get(sundayFirst.weekOfWeekBasedYear()) == db.get(sundayFirst.weekOfWeekBasedYear())
    }
  }

  /** The assumed standard month, before the user measures their own. */
  const val standardMonthlyHours = 182.0

  /** The standard day, before the user measures their own. */
  const val standardDailyHours = 8.4

  /** The measured standard month, or the assumed 182 hours — never none. */
  fun monthlyHours(saved: Double): Double =
    if (saved.isFinite() && saved > 0) saved else standardMonthlyHours

  /** The measured standard day, or the assumed 8.4 hours — never none. */
  fun dailyHours(saved: Double): Double =
    if (saved.isFinite() && saved > 0) saved else standardDailyHours

  /** The hourly rule: the base rate up to `tier1Hours`, `tier1Rate` times the
   * base rate up to `tier2Hours`, and `tier2Rate` times the base rate beyond —
   * the tiers apply only when [OvertimeTiers.enabled]. Negative tier hours
   * clamp to zero and the second tier never starts before the first. Negative
   * time counts as none; a wage that is not positive and finite earns nothing. */
  fun hourly(seconds: Double, wage: Double, overtime: OvertimeTiers): Double {
    val elapsed = max(0.0, seconds)
    // The negated finiteness check also rejects NaN and infinite wages.
    if (wage <= 0 || !wage.isFinite()) return 0.0
    val perSecond = wage / 3600.0
    if (!overtime.enabled) return elapsed * perSecond

    val hour1Seconds = max(0.0, overtime.tier1Hours * 3600.0)
    // Clamping to hour1Seconds keeps the first-tier span from going negative when tier2Hours is
    // below tier1Hours.
    val hour2Seconds = max(hour1Seconds, overtime.tier2Hours * 3600.0)
    // Worked example at wage 36 with tiers at 8h ×1.25 and 10h ×1.5, for an 11-hour shift: 8*36 +
    // 2*36*1.25 + 1*36*1.5 = 288 + 90 + 54 = 432.
    return when {
      elapsed <= hour1Seconds -> elapsed * perSecond
      elapsed <= hour2Seconds ->
        hour1Seconds * perSecond +
          (elapsed - hour1Seconds) * perSecond * overtime.tier1Rate
      else ->
        hour1Seconds * perSecond +
          (hour2Seconds - hour1Seconds) * perSecond * overtime.tier1Rate +
          (elapsed - hour2Seconds) * perSecond * overtime.tier2Rate
    }
  }

  /** The monthly rule: the daily rate prorated over a standard day and capped
   * at the full daily rate once the day is reached; zero when the rate is not
   * positive and finite. */
  fun monthly(seconds: Double, dailyRate: Double, standardHours: Double): Double {
    if (dailyRate <= 0 || !dailyRate.isFinite()) return 0.0
    // dailyHours falls back to 8.4 when standardHours is not positive and finite, so the divisor
    // is never zero.
    val day = dailyHours(standardHours) * 3600.0
    val elapsed = max(0.0, seconds)
    if (elapsed >= day) return dailyRate
    // Prorated linearly. At a daily rate of 420 and a standard day of 8.4h, 4.2h earns 210.
    return dailyRate * elapsed / day
  }

  /** Working days in `inMonthOf`'s month in [zone] — Sunday through Thursday.
   * Never less than one. */
  fun workingDays(inMonthOf: Instant, zone: ZoneId = PersonalPay.zone): Int {
    val firstDay = inMonthOf.atZone(zone).toLocalDate().withDayOfMonth(1)
    var days = 0
    var day: LocalDate = firstDay
    while (day.month == firstDay.month) {
      // Monday through Thursday (ISO values 1 to 4) plus Sunday. Friday and Saturday are never
      // counted.
      if (day.dayOfWeek.value in 1 until 5 || day.dayOfWeek == DayOfWeek.SUNDAY) days += 1
      day = day.plusDays(1)
    }
    // The floor of one guarantees dailyRate never divides by zero.
    return max(1, days)
  }

  /** The monthly rule's daily rate: the month's salary over the month's
   * working days in [zone]. Zero when there is nothing to divide. */
  fun dailyRate(monthlySalary: Double, inMonthOf: Instant, zone: ZoneId = PersonalPay.zone): Double {
    if (monthlySalary <= 0 || !monthlySalary.isFinite()) return 0.0
    return monthlySalary / workingDays(inMonthOf, zone)
  }

  /** Splits `seconds` the way [hourly] prices them: regular up to
   * `tier1Hours`, then up to `tier2Hours`, then the remainder. Without
   * overtime, or without a positive wage, everything is regular. */
  fun breakdown(seconds: Double, wage: Double, overtime: OvertimeTiers): ShiftBreakdown {
    val perSecond = wage / 3600.0
    // Both the disabled case and the non-positive wage case report every second as regular, with
    // the tier rates passed through unchanged.
    if (!(overtime.enabled && wage > 0)) {
      return ShiftBreakdown(seconds, perSecond * seconds, 0.0, overtime.tier1Rate, 0.0, 0.0, overtime.tier2Rate, 0.0, false)
    }
    val hour1Seconds = max(0.0, overtime.tier1Hours * 3600.0)
    val hour2Seconds = max(hour1Seconds, overtime.tier2Hours * 3600.0)
    val regular = min(seconds, hour1Seconds)
    // First-tier seconds are capped at the width of the tier. If the tiers coincide, this is zero.
    val overtime1 = if (seconds > hour1Seconds) min(seconds - hour1Seconds, hour2Seconds - hour1Seconds) else 0.0
    val overtime2 = if (seconds > hour2Seconds) seconds - hour2Seconds else 0.0
    return ShiftBreakdown(
      regular,
      regular * perSecond,
      overtime1,
      overtime.tier1Rate,
      overtime1 * perSecond * overtime.tier1Rate,
      overtime2,
      overtime.tier2Rate,
      overtime2 * perSecond * overtime.tier2Rate,
      overtime1 > 0 || overtime2 > 0,
    )
  }

  /** The tier boundaries in seconds: the first clamped at zero, the second
   * never before the first. */
  private fun tiers(overtime: OvertimeTiers): Pair<Double, Double> {
    val hour1Seconds = max(0.0, overtime.tier1Hours * 3600.0)
    return hour1Seconds to max(hour1Seconds, overtime.tier2Hours * 3600.0)
  }

  /**
   * The rule a shift is being paid under.
   */
  sealed class Rule {
    data class Hourly(val wage: Double, val overtime: OvertimeTiers) : Rule()

    data class Monthly(val dailyRate: Double, val standardHours: Double) : Rule()

    /** The rule's earnings at `at` seconds in total. */
    fun earnings(at: Double): Double = when (this) {
      is Hourly -> PersonalPay.hourly(at, wage, overtime)
      is Monthly -> PersonalPay.monthly(at, dailyRate, standardHours)
    }
  }

  /** Earnings already settled under a rule up to [atSecond]; only what
   * accrues after it is priced on top. */
  data class Bank(val earnings: Double, val atSecond: Double)

  /** Earnings at `seconds` counting `bank` as already done and only what has
   * accrued since pricing on. With no bank in force this is just the rule's
   * earnings for the full duration. */
  fun earnings(seconds: Double, rule: Rule, bank: Bank?): Double {
    bank ?: return rule.earnings(seconds)
    /**
     * A window no longer than the banked one pays exactly the bank, so shrinking the duration
     * never lowers what was settled.
     */
    if (seconds <= bank.atSecond) return bank.earnings
    /**
     * Only the rule's increase since the bank point is added, clamped at zero, so the result never
     * falls below the banked earnings.
     */
    return bank.earnings + max(0.0, rule.earnings(seconds) - rule.earnings(bank.atSecond))
  }

  /** The bank a window freezes to: everything earned so far, valid for any
   * later window at least as long. */
  fun bank(bank: Bank?, rule: Rule, at: Double): Bank =
    Bank(earnings(at, rule, bank), max(0.0, at))

  /** The rate per overtime-weighted hour implied by an earnings figure and a
   * duration. Zero at no elapsed time. */
  fun baseRate(earnings: Double, seconds: Double, overtime: OvertimeTiers): Double {
    val weight = Weight.Overtime(overtime).of(seconds)
    // A zero or negative weight, including when no time has elapsed, yields zero instead of
    // dividing.
    return if (weight > 0) earnings / weight else 0.0
  }

  /** Adds the time a segment that is live right now has accrued — nothing,
   * when there is no live segment. Only non-negative elapsed is ever added. */
  fun elapsed(accumulated: Double, segmentStart: Instant?, now: Instant): Double {
    segmentStart ?: return accumulated
    // Millisecond precision, converted to seconds. A start in the future adds nothing.
    return accumulated + max(0.0, (now.toEpochMilli() - segmentStart.toEpochMilli()) / 1000.0)
  }

  /** The segmented rate of [rule]: base, base times the first tier, then base
   * times the second for hourly pay with overtime; a flat rate without it;
   * the prorated daily rate up to a standard day and nothing beyond for
   * monthly pay. The [PayCurve.offset] lands the curve at `seconds` on the
   * earnings [earnings] reports for the same rule and bank. */
  fun curve(seconds: Double, rule: Rule, bank: Bank?): PayCurve {
    val base = when (rule) {
      is Rule.Hourly -> {
        // A negative wage gives a flat zero slope, which matches hourly returning zero.
        val perSecond = max(0.0, rule.wage) / 3600.0
        if (rule.overtime.enabled && rule.wage > 0) {
          val (hour1, hour2) = tiers(rule.overtime)
          PayCurve(
            listOf(hour1, hour2),
            listOf(perSecond, rule.overtime.tier1Rate * perSecond, perSecond * rule.overtime.tier2Rate),
            0.0,
          )
        } else {
          PayCurve(emptyList(), listOf(perSecond), 0.0)
        }
      }
      is Rule.Monthly -> {
        val day = dailyHours(rule.standardHours) * 3600.0
        // Past the standard day the slope is zero, which matches the cap in monthly.
        PayCurve(listOf(day), listOf(rule.dailyRate / day, 0.0), 0.0)
      }
    }
    // Shift the base curve so it meets the actual earnings at `seconds`.
    return base.copy(offset = earnings(seconds, rule, bank) - base.earnings(seconds))
  }

  /**
   * The running total for the period `sameAs` falls in: the records of
   * shifts that started in it, plus the live session when that session
   * started in it. Without the period check a record ending today but
   * starting yesterday — an overnight shift crossing midnight — counts toward
   * today.
   */
  fun total(
    records: List<ShiftRecord>,
    session: Double,
    sessionStart: Instant?,
    sameAs: Instant,
    granularity: Granularity,
    zone: ZoneId = PersonalPay.zone,
  ): Double {
    val fromRecords = records
      .filter { samePeriod(it.startDate, sameAs, granularity, zone) }
      .sumOf { it.earnings }
    // Records are matched by their start date, which keeps an overnight shift in the period where
    // it began.
    return fromRecords + sessionShare(session, sessionStart, sameAs, granularity, zone)
  }

  /** What an in-progress session contributes to the period `sameAs` falls in
   * — zero when there is no session or it started in another period. */
  fun sessionShare(
    session: Double,
    startedAt: Instant?,
    sameAs: Instant,
    granularity: Granularity,
    zone: ZoneId = PersonalPay.zone,
  ): Double =
    if (startedAt != null && samePeriod(startedAt, sameAs, granularity, zone)) session else 0.0

  /**
   * The weighting a saved record's own earnings imply: whichever of the
   * overtime-weighted hour or flat wall-clock time, multiplied by the
   * record's effective hourly wage, comes closer to its earnings without the
   * early-release top-up. Without a positive effective wage, and when both
   * are within half a cent of each other, the configured pay decides.
   */
  fun weight(explaining: ShiftRecord, overtime: OvertimeTiers): Weight {
    // The overtime candidate is always built with tiers enabled, so it can be tested even when
    // overtime is currently switched off.
    val tiers = Weight.Overtime(overtime.copy(enabled = true))
    val rate = explaining.effectiveHourlyWage
    // The negated check also catches a NaN wage. With no usable wage, the configured overtime
    // setting decides.
    if (!(rate > 0)) return if (overtime.enabled) tiers else Weight.Time
    val targetedEarnings = explaining.earnings - explaining.earlyReleaseTopUp
    // Both candidate weightings are compared against the earnings without the early-release
    // top-up, because that top-up is not paid for time and would skew either fit.
    val residual = kotlin.math.abs(tiers.of(explaining.duration) * rate - targetedEarnings)
    val residualTime = kotlin.math.abs(Weight.Time.of(explaining.duration) * rate - targetedEarnings)
    // Half a cent. A weighting wins only when it is closer by more than this, so rounding noise in
    // stored earnings cannot flip the choice.
    val epsilon = 0.005
    return when {
      residual + epsilon < residualTime -> tiers
      residualTime + epsilon < residual -> Weight.Time
      // Indistinguishable: fall back to the configured pay.
      overtime.enabled -> tiers
      else -> Weight.Time
    }
  }

  sealed class Weight {
    /** Clock time: hours directly. */
    object Time : Weight()
    /** Overtime: hours weighted by the tier rates, as [hourly] pays them at a
     * wage of one. */
    data class Overtime(val tiers: OvertimeTiers) : Weight()
    /** Short shift: clock hours, capped at a standard day. */
    data class Day(val standardHours: Double) : Weight()

    /** The weighted hours `seconds` is worth; negative time counts as none. */
    fun of(seconds: Double): Double = when (this) {
      /**
       * Time and Day both clamp negative seconds to zero. Overtime relies on hourly's own clamp at
       * a wage of one.
       */
      Time -> max(0.0, seconds) / 3600.0
      is Overtime -> hourly(seconds, 1.0, tiers)
      is Day -> {
        val day = dailyHours(standardHours) * 3600.0
        // Capped at the standard day, which mirrors how monthly stops accruing once the day is
        // complete.
        min(max(0.0, seconds), day) / 3600.0
      }
    }
  }

  /**
   * What an edited shift is worth now, and the early-release top-up that is
   * part of it.
   */
  data class Repriced(val earnings: Double, val topUp: Double)

  /**
   * [newDuration]'s weighted hours at the shift's own paid rate under
   * [weight], plus the top-up. Vacation days, and shifts whose weight is
   * worth nothing at the original duration, keep their earnings. An
   * early-release shift never drops below its stored earnings; the
   * difference becomes its new top-up.
   */
  fun repriced(shift: ShiftRecord, newDuration: Double, weight: Weight): Repriced {
    val keep = Repriced(shift.earnings, shift.earlyReleaseTopUp)
    /**
     * Vacation days keep their stored earnings and top-up regardless of the new duration.
     */
    if (shift.isVacationDay) return keep
    val originalUnits = weight.of(shift.duration)
    /**
     * The negated comparison also returns early when the value is NaN, which prevents a division
     * by zero or NaN.
     */
    if (!(originalUnits > 0)) return keep
    val targeted = max(0.0, shift.earnings - shift.earlyReleaseTopUp)
    /**
     * Scales the time-based earnings by the ratio of weighted hours. For example, 100 earned over
     * 8 clock hours under Time, edited to 6 hours, gives 100 * 6 / 8 = 75.
     */
    val rate = targeted * weight.of(newDuration) / originalUnits
    return if (shift.isEarlyRelease) {
      // With earnings 100 and top-up 20 at an unchanged duration, rate is 80, so earnings stay at
      // max(100, 80) = 100 and the new top-up is 20.
      val topUp = max(shift.earnings, rate)
      Repriced(topUp, topUp - rate)
    } else {
      Repriced(rate + shift.earlyReleaseTopUp, shift.earlyReleaseTopUp)
    }
  }
}
