package com.lanreren.goldclock.business.model

import android.icu.util.GregorianCalendar
import android.icu.util.HebrewCalendar
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Computes Jewish holiday / calendar dates for any Gregorian day, and exposes "erev X" (eve of a
 * holiday) detection. Uses android.icu's HebrewCalendar so the dates are exact. Per-Hebrew-year
 * tables are cached.
 */
object JewishHolidays {

    // android.icu HebrewCalendar month indices (0-based, starting at Tishrei)
    private const val TISHRI = 0
    private const val KISLEV = 2
    private const val SHEVAT = 4
    private const val ADAR = 6
    private const val NISAN = 7
    private const val IYAR = 8
    private const val SIVAN = 9
    private const val TAMMUZ = 10
    private const val AV = 11

    /**
     * Returns the holiday info for the given date, or null if the date isn't in the table or the
     * lookup fails.
     */
    fun info(on: LocalDate): HolidayInfo? {
        return try {
            val year = hebrewYear(on)
            // The table covers only the Hebrew year containing the date, so dates from Tishrei
            // onward read the next year's table.
            val table = table(year)
            table[on]
        } catch (_: Throwable) {
            null
        }
    }

    /** Convenience: same as [info] but takes an [Instant] in [zone]. */
    fun info(on: Instant, zone: ZoneId): HolidayInfo? = info(on.atZone(zone).toLocalDate())

    /**
     * Returns an "erev X" HolidayInfo if [of] is the day before a yom-tov (i.e. *sunset* of [of]
     * starts the holiday). Returns null when there's nothing to mark.
     */
    fun eve(of: LocalDate): HolidayInfo? {
        // "Eve" only applies if (a) today isn't itself a yom-tov, and (b) tomorrow is.
        if (info(of)?.kind == HolidayInfo.Kind.YOM_TOV) return null
        // This checks only the next day, so the second day of a two-day yom-tov never gets an eve
        // entry because the day before it is itself a yom-tov.
        val tomorrow = info(of.plusDays(1)) ?: return null
        // Chol HaMoed and minor days never produce an eve, even when they follow a yom-tov.
        if (tomorrow.kind !== HolidayInfo.Kind.YOM_TOV) return null
        return HolidayInfo(
            HolidayInfo.Kind.YOM_TOV,
            he = "ערב ${tomorrow.he}",
            en = "${tomorrow.en} eve"
        )
    }

    fun eve(of: Instant, zone: ZoneId): HolidayInfo? = eve(of.atZone(zone).toLocalDate())

    // ---------- table builder ----------

    private val cache = mutableMapOf<Int, MutableMap<LocalDate, HolidayInfo>>()

    /**
     * Returns the Hebrew calendar's extended year (field 19) for a Gregorian date, taken at noon
     * of that day.
     */
    private fun hebrewYear(d: LocalDate): Int {
        val cal = HebrewCalendar()
        // Noon is used as the time of day, so the instant falls well inside the Gregorian day in
        // the default zone.
        val t = GregorianCalendar(d.year, d.monthValue - 1, d.dayOfMonth, 12, 0).timeInMillis
        cal.timeInMillis = t
        return cal[HebrewCalendar.EXTENDED_YEAR]
    }

    @Synchronized
    private fun table(year: Int): MutableMap<LocalDate, HolidayInfo> = cache.getOrPut(year) {
        val out = mutableMapOf<LocalDate, HolidayInfo>()

        // Most yom-tov start the *previous* sunset, so the entry under the *start* date below
        // is the matching "erev" target for the day before.
        fun add(month: Int, dayOfMonth: Int, kind: HolidayInfo.Kind, he: String, en: String) {
            val g = hebrewDate(year, month, dayOfMonth)
            out[g] = HolidayInfo(kind, he, en)
        }

        // ---- major yom-tovim ----
        val T = HolidayInfo.Kind.YOM_TOV
        add(TISHRI, 1, T, "ראש השנה", "Rosh Hashanah")
        add(TISHRI, 2, T, "ראש השנה (יום ב׳)", "Rosh Hashanah (day 2)")
        add(TISHRI, 10, T, "יום כיפור", "Yom Kippur")
        add(TISHRI, 15, T, "סוכות", "Sukkot")
        add(TISHRI, 22, T, "שמיני עצרת ושמחת תורה", "Shemini Atzeret & Simchat Torah")
        add(NISAN, 15, T, "פסח", "Passover")
        add(NISAN, 21, T, "שביעי של פסח", "Seventh day of Passover")
        add(SIVAN, 6, T, "שבועות", "Shavuot")

        // ---- chol ha'moed (Sukkot & Pesach) ----
        for (d in 16..20) add(TISHRI, d, HolidayInfo.Kind.CHOL_HAMOED, "חול המועד סוכות", "Sukkot (Chol HaMoed)")
        add(TISHRI, 21, HolidayInfo.Kind.CHOL_HAMOED, "הושענא רבה", "Hoshana Rabbah")
        for (d in 16..20) add(NISAN, d, HolidayInfo.Kind.CHOL_HAMOED, "חול המועד פסח", "Passover (Chol HaMoed)")

        // ---- minor days ----
        val O = HolidayInfo.Kind.OTHER
        // Hanukkah: eight consecutive days starting 25 Kislev
        val hanukkah = hebrewDate(year, KISLEV, 25)
        // Days are added with Gregorian arithmetic from 25 Kislev, so the eight days run on
        // correctly whether Kislev has 29 or 30 days.
        for (d in 0 until 8) out[hanukkah.plusDays(d.toLong())] = HolidayInfo(O, "חנוכה (יום ${d + 1})", "Hanukkah (day ${d + 1})")

        // Tu BiShvat: 15 Shvat
        add(SHEVAT, 15, O, "ט״ו בשבט", "Tu BiShvat")

        // Esther / Purim
        val esther = hebrewDate(year, ADAR, 13)
        // if 13 Adar falls on Saturday, fast moves to Thursday
        val es = esther.dayOfWeek
        // When 13 Adar falls on Saturday, the fast entry is placed two days earlier, on Thursday;
        // on any other weekday it stays on 13 Adar.
        val esDate = esther.minusDays(if (es == DayOfWeek.SATURDAY) 2 else 0)
        out[esDate] = HolidayInfo(O, "תענית אסתר", "Fast of Esther")
        add(ADAR, 14, O, "פורים", "Purim")
        add(ADAR, 15, O, "שושן פורים", "Shushan Purim")

        // Holocaust Remembrance Day: 27 Nisan, shifted to avoid Friday/Saturday adjacency
        val hol = hebrewDate(year, NISAN, 27)
        // A Friday date moves back to Thursday and a Sunday date moves forward to Monday; a
        // Saturday date is left unshifted.
        val shifted = when (hol.dayOfWeek) {
            DayOfWeek.FRIDAY -> hol.minusDays(1)
            DayOfWeek.SUNDAY -> hol.plusDays(1)
            else -> hol
        }
        out[shifted] = HolidayInfo(O, "יום השואה", "Holocaust Remembrance Day")

        // Memorial Day / Independence Day: 4–5 Iyar, with weekday shifts
        val iyar5 = hebrewDate(year, IYAR, 5)
        // Friday moves back one day and Saturday back two, so both land on Thursday; Monday moves
        // forward to Tuesday.
        val yomHaatzmaut = when (iyar5.dayOfWeek) {
            DayOfWeek.FRIDAY -> iyar5.minusDays(1)
            DayOfWeek.SATURDAY -> iyar5.minusDays(2)
            DayOfWeek.MONDAY -> iyar5.plusDays(1)
            else -> iyar5
        }
        // Memorial Day is always placed on the day before the shifted Independence Day, so the two
        // entries stay adjacent after any weekday shift.
        val yomHazicaron = yomHaatzmaut.minusDays(1)
        out[yomHazicaron] = HolidayInfo(O, "יום הזיכרון", "Memorial Day")
        out[yomHaatzmaut] = HolidayInfo(O, "יום העצמאות", "Independence Day")

        // Lag BaOmer: 18 Iyar
        add(IYAR, 18, O, "ל״ג בעומר", "Lag BaOmer")

        // Jerusalem Day: 28 Iyar
        add(IYAR, 28, O, "יום ירושלים", "Jerusalem Day")

        // 17 Tammuz, moved to Sunday if it falls on Saturday
        val tammuz17 = hebrewDate(year, TAMMUZ, 17)
        val tammuzDay = if (tammuz17.dayOfWeek == DayOfWeek.SATURDAY) tammuz17.plusDays(1) else tammuz17
        out[tammuzDay] = HolidayInfo(O, "י״ז בתמוז", "17th of Tammuz")

        // Tisha B'Av, moved to Sunday if it falls on Saturday
        val av9 = hebrewDate(year, AV, 9)
        val av9Day = if (av9.dayOfWeek == DayOfWeek.SATURDAY) av9.plusDays(1) else av9
        out[av9Day] = HolidayInfo(O, "תשעה באב", "Tisha B'Av")

        // Tu B'Av: 15 Av
        add(AV, 15, O, "ט״ו באב", "Tu B'Av")

        // Fast of Gedaliah: 3 Tishrei, moved to Sunday if it falls on Saturday
        val gedaliah = hebrewDate(year, TISHRI, 3)
        val gedaliahDay = if (gedaliah.dayOfWeek == DayOfWeek.SATURDAY) gedaliah.plusDays(1) else gedaliah
        out[gedaliahDay] = HolidayInfo(O, "צום גדליה", "Fast of Gedaliah")

        out
    }

    // ---------- low-level: convert (Hebrew year, month, day) → LocalDate ----------

    /**
     * Converts a Hebrew (year, 0-based month, day) to a Gregorian [LocalDate] via android.icu.
     */
    private fun hebrewDate(year: Int, month: Int, day: Int): LocalDate {
        val h = HebrewCalendar(year, month, day)
        val g = GregorianCalendar()
        // The Hebrew date is converted by its instant in the default time zone, then read back as
        // Gregorian year, month and day; MONTH is 0-based, so 1 is added.
        g.timeInMillis = h.timeInMillis
        return LocalDate.of(g[GregorianCalendar.YEAR], g[GregorianCalendar.MONTH] + 1, g[GregorianCalendar.DAY_OF_MONTH])
    }
}
