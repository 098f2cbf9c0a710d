package com.lanreren.goldclock.business.model

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.max

/**
 * Time-zone–aware calendar helpers. Every day key is a "yyyy-MM-dd" string in the
 * business's local day; week keys are the week's first-day start date.
 */
data class BusinessCalendar(val zone: ZoneId, val weekStartsOn: Int) {

    companion object {
        /**
         * Hebrew is used whenever isEnglish is false.
         */
        private val hebrew = Locale("he", "IL")

        /** Builds a calendar, falling back to a week starting on day 1 when [weekStartsOn] is outside 1…7. */
        fun of(zone: ZoneId, weekStartsOn: Int): BusinessCalendar =
            BusinessCalendar(zone, if (weekStartsOn in 1..7) weekStartsOn else 1)

        fun of(timeZoneID: String, weekStartsOn: Int): BusinessCalendar =
            of(zoneOrCurrent(timeZoneID), weekStartsOn)

        val current: BusinessCalendar
            get() = of(ZoneId.systemDefault(), 1)

        /**
         * An unknown or malformed zone id falls back to the device zone instead of throwing.
         */
        fun zoneOrCurrent(id: String): ZoneId = try {
            ZoneId.of(id)
        } catch (_: Exception) {
            ZoneId.systemDefault()
        }
    }

    /**
     * `weekStartsOn` uses 1 = Sunday ... 7 = Saturday; [java.time.DayOfWeek]
     * uses 1 = Monday ... 7 = Sunday.
     */
    val firstDayOfWeek: DayOfWeek
        get() {
            // Re-clamps because the data-class constructor can be called directly and skip the
            // check in of().
            val ws = if (weekStartsOn in 1..7) weekStartsOn else 1
            // Converts 1 = Sunday…7 = Saturday to ISO: Sunday (1) maps to 7, and Monday (2) maps
            // to 1.
            val iso = if (ws == 1) 7 else ws - 1
            return DayOfWeek.of(iso)
        }

    // region Keys

    /** Stable local "yyyy-MM-dd" key for [of]. */
    fun dayKey(of: Instant): String = dayKey(localDate(of))

    /**
     * Locale.US keeps the digits ASCII so keys stay stable whatever the device locale.
     */
    fun dayKey(d: LocalDate): String = "%04d-%02d-%02d".format(Locale.US, d.year, d.monthValue, d.dayOfMonth)

    private fun keyParts(key: String): List<Int> =
        key.split("-").mapNotNull { it.toIntOrNull() }

    fun localDate(fromDayKey: String): LocalDate? {
        val p = keyParts(fromDayKey)
        if (p.size != 3) return null
        return try {
            // Out-of-range values such as month 13 throw here and give null.
            LocalDate.of(p[0], p[1], p[2])
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Local midnight for the key in this calendar's zone.
     */
    fun date(fromDayKey: String): Instant? = localDate(fromDayKey)?.atStartOfDay(zone)?.toInstant()

    /** Instant for a day key at a local minute-of-day (wrapped into 0…1439). */
    fun date(dayKey: String, minuteOfDay: Int): Instant? {
        val d = localDate(dayKey) ?: return null
        // Double modulo keeps negative input in range: -30 gives ((-30 % 1440) + 1440) % 1440 =
        // 1410, which is 23:30 on the same day key.
        val m = ((minuteOfDay % 1440) + 1440) % 1440
        return d.atTime(m / 60, m % 60).atZone(zone).toInstant()
    }

    fun date(day: Instant, minuteOfDay: Int): Instant? = date(dayKey(day), minuteOfDay)

    /** Local minute-of-day (0–1439) for [of]. */
    fun minuteOfDay(of: Instant): Int = local(of).let { it.hour * 60 + it.minute }

    /**
     * Start and end instants for a day key and local minute-of-day range
     * (e.g. "09:00"–"17:00"). If the end is not after the start, the end is on the
     * next local day.
     */
    fun interval(dayKey: String, startMinute: Int, endMinute: Int): Pair<Instant, Instant>? {
        val s = date(dayKey, startMinute) ?: return null
        // The end day is taken from the start instant plus one local day, so 22:00–06:00 ends at
        // 06:00 on the following day and an equal start and end gives a full day.
        val e = date(if (endMinute <= startMinute) dayKey(addingDays(1, s)) else dayKey, endMinute)
            ?: return null
        return s to e
    }

    // endregion

    // region Weeks

    /** Start and end instants of the configured week containing [containing]. */
    fun weekInterval(containing: Instant): Interval {
        val d = localDate(containing)
        // Local midnight of the first configured weekday on or before the date.
        val start = d.with(TemporalAdjusters.previousOrSame(firstDayOfWeek)).atStartOfDay(zone).toInstant()
        val end = d.with(TemporalAdjusters.previousOrSame(firstDayOfWeek))
            .plusWeeks(1).atStartOfDay(zone).toInstant()
        return Interval(start, end)
    }

    fun weekStart(containing: Instant): Instant = weekInterval(containing).start

    fun weekKey(containing: Instant): String = dayKey(weekStart(containing))

    /**
     * Any day key is accepted and snapped to the start of its configured week, not just a key that
     * is already a week start.
     */
    fun weekStart(fromWeekKey: String): Instant? = date(fromWeekKey)?.let { weekStart(it) }

    fun weekStart(offsetWeeks: Int, from: Instant): Instant {
        // Moves by local weeks, then snaps back to the week start so a DST shift cannot leave the
        // result off local midnight.
        val moved = local(weekStart(from)).plusWeeks(offsetWeeks.toLong()).toInstant()
        return weekStart(moved)
    }

    /** The seven local day instants starting at the configured week's first day. */
    fun days(ofWeekContaining: Instant): List<Instant> {
        val start = weekStart(ofWeekContaining)
        return (0 until 7).map { addingDays(it, start) }
    }

    fun dayKeys(ofWeekContaining: Instant): List<String> = days(ofWeekContaining).map { dayKey(it) }

    // endregion

    // region Months

    /** Start (first day, local midnight) and end (start of next month) of the month containing [containing]. */
    fun monthInterval(containing: Instant): Interval {
        // Month start is local midnight on day 1, and the end is the next month's start, so the
        // end is exclusive.
        val d = localDate(containing).withDayOfMonth(1)
        val start = d.atStartOfDay(zone).toInstant()
        val end = d.plusMonths(1).atStartOfDay(zone).toInstant()
        return Interval(start, end)
    }

    /** Whether [date] falls within the month containing [of]. */
    fun isInMonth(date: Instant, of: Instant): Boolean =
        monthInterval(of).let { !date.isBefore(it.start) && date.isBefore(it.end) }

    /**
     * Jan 31 + 1 month clamps to the last day of February.
     */
    fun addingMonths(n: Int, to: Instant): Instant =
        local(to).plusMonths(n.toLong()).toInstant()

    fun monthLabel(date: Instant, isEnglish: Boolean): String =
        local(date).format(DateTimeFormatter.ofPattern("LLLL yyyy", if (isEnglish) Locale.US else hebrew))

    // endregion

    // region Weekday/name helpers

    /** Saturday's index within the configured week (0…6). */
    val saturdayIndex: Int get() = (14 - weekStartsOn) % 7

    /** 0…6 index within the configured week for [of]. */
    fun weekdayIndex(of: Instant): Int {
        // ISO Monday = 1…Sunday = 7 becomes 1 = Sunday…7 = Saturday: Sunday 7 % 7 + 1 = 1,
        // Saturday 6 % 7 + 1 = 7.
        val w = local(of).dayOfWeek.value % 7 + 1 // 1=Sun...7=Sat
        // Adding 7 before the modulo keeps the index non-negative: a Sunday in a Monday-start week
        // gives (1 - 2 + 7) % 7 = 6.
        return ((w - weekStartsOn) + 7) % 7
    }

    fun contains(date: Instant, inWeekOf: Instant): Boolean = weekInterval(inWeekOf).contains(date)

    // endregion

    // region Range codec ("startKey/endKey")

    /** Encodes [range] as "yyyy-MM-ddTHH:mm/yyyy-MM-ddTHH:mm" in local time. */
    fun encode(range: TimeRange): String = "${encodeLocal(range.start)}/${encodeLocal(range.end)}"

    fun decodeRange(s: String): TimeRange? {
        val parts = s.split("/")
        if (parts.size != 2) return null
        val start = decodeLocal(parts[0]) ?: return null
        val end = decodeLocal(parts[1]) ?: return null
        // A range whose end is equal to or before its start decodes to null.
        return if (end.isAfter(start)) TimeRange(start, end) else null
    }

    private fun encodeLocal(d: Instant): String = "${dayKey(d)}T${String.format(java.util.Locale.US, "%02d:%02d", minuteOfDay(d) / 60, minuteOfDay(d) % 60)}"

    private fun decodeLocal(s: String): Instant? {
        val halves = s.split("T")
        if (halves.size != 2) return null
        // Parts that are not numbers are dropped, so "09:xx" has one part and is rejected.
        val hm = halves[1].split(":").mapNotNull { it.toIntOrNull() }
        if (hm.size != 2) return null
        // Minutes outside 0…1439 are wrapped by date(), so "25:00" reads as 01:00 on the same day
        // key.
        return date(halves[0], hm[0] * 60 + hm[1])
    }

    // endregion

    // region Localized display formatters

    /** Formatter for [pattern] in the English or Hebrew locale, in this calendar's zone. */
    private fun formatter(pattern: String, isEnglish: Boolean): DateTimeFormatter =
        DateTimeFormatter.ofPattern(pattern, if (isEnglish) Locale.US else hebrew).withZone(zone)

    fun timeString(d: Instant): String {
        val m = minuteOfDay(d)
        return "%02d:%02d".format(Locale.US, m / 60, m % 60)
    }

    /** Time range like "09:00–17:00", laid out left-to-right. */
    fun timeRangeString(start: Instant, end: Instant): String =
        BidiText.ltr("${timeString(start)}–${timeString(end)}")

    fun weekdayName(d: Instant, isEnglish: Boolean, short: Boolean = false): String {
        val pattern = if (short) "EEE" else "EEEE"
        return formatter(pattern, isEnglish).format(d)
    }

    fun weekdayLetter(d: Instant, isEnglish: Boolean): String {
        val name = weekdayName(d, isEnglish, short = true)
        if (isEnglish) return name
        // Drop the "יום " prefix so only the letter remains.
        return name.replace("יום ", "")
    }

    /** Day-of-month number without a leading zero. */
    fun dayNumber(d: Instant): String = formatter("d", isEnglish = true).format(d)

    /** Short day/month label in dd/MM form, e.g. "31/05". */
    fun shortDate(d: Instant): String = formatter("dd/MM", isEnglish = true).format(d)

    /** Full weekday name followed by the short date, no time. */
    fun dayLabel(d: Instant, isEnglish: Boolean): String =
        "${weekdayName(d, isEnglish)} ${shortDate(d)}"

    /**
     * Falls back to the raw key when it cannot be parsed.
     */
    fun dayLabel(dayKey: String, isEnglish: Boolean): String =
        date(dayKey)?.let { dayLabel(it, isEnglish) } ?: dayKey

    /** Week span label like "24/05 – 30/05", LTR-isolated. */
    fun weekLabel(weekStart: Instant): String {
        // Six days after the start is the last day of a seven-day week.
        return BidiText.ltr("${shortDate(weekStart)} – ${shortDate(addingDays(6, weekStart))}")
    }

    // endregion

    // region Duration

    /** Elapsed time as decimal hours (2.5 for 2 h 30 min), never negative. */
    fun hours(from: Instant, to: Instant): Double =
        max(0.0, Duration.between(from, to).toMillis() / 3_600_000.0)

    // endregion

    private fun local(t: Instant): ZonedDateTime = t.atZone(zone)

    private fun localDate(t: Instant): LocalDate = local(t).toLocalDate()

    /** Local start-of-day instant for [date] (DST-correct). */
    fun startOfDay(date: Instant): Instant = localDate(date).atStartOfDay(zone).toInstant()

    /** Adds [n] local calendar days to [to] (DST-correct via atZone rather than +n*86400s). */
    fun addingDays(n: Int, to: Instant): Instant =
        local(to).plusDays(n.toLong()).toInstant()

    /** True when both instants fall on the same local calendar day. */
    fun isSameDay(a: Instant, b: Instant): Boolean = localDate(a) == localDate(b)
}
