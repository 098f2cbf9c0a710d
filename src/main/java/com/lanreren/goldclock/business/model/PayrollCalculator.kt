/*
 * Turns clock sessions or published shifts into per-worker PayLine rows and renders them as a CSV.
 * Both builders keep items whose start falls in the range, add their hours into a per-user,
 * per-day-key DayAgg map, and then let days() split each day's total by OvertimeRules and attach
 * that day's wage. Only IDs in people get a line, and those with no data get an empty day list.
 * Data for users outside people is dropped.
 */
package com.lanreren.goldclock.business.model

import java.time.Instant
import java.util.Locale

/**
 * Builds payroll rows from real data. Pure & testable. Credit model:
 * - from the CLOCK: counting sessions that start within the range, by worked time
 * - from the SCHEDULE: published shifts, by planned duration × assigned workers
 * A day's hours are split by [OvertimeRules] and priced at the worker's wage for that day.
 */
object PayrollCalculator {

    /**
     * A mutable per-day accumulator: hours and entries add up, and the two flags are OR-ed across
     * every item on that day.
     */
    private data class DayAgg(var hours: Double = 0.0, var entries: Int = 0, var running: Boolean = false, var forgotten: Boolean = false)

    /**
     * Keys are sorted, so days come out in key order. The split runs on the day's total rather
     * than on each session, so two 5-hour sessions are split as one 10-hour day.
     */
    private fun days(perDay: Map<String, DayAgg>, rules: OvertimeRules, wageOn: (String) -> Double?): List<PayDay> =
        perDay.keys.sorted().map { dk ->
            val a = perDay.getValue(dk)
            val s = rules.split(a.hours)
            PayDay(dk, a.hours, s.regular, s.tier1, s.tier2, a.entries, a.running, a.forgotten, wageOn(dk))
        }

    fun fromClock(
        sessions: List<WorkSession>,
        people: List<String>,
        settings: PayrollSettings,
        calendar: BusinessCalendar,
        range: Interval,
        now: Instant = Instant.now()
    ): List<PayLine> {
        val perUserDay = mutableMapOf<String, MutableMap<String, DayAgg>>()

        for (s in sessions) {
            if (!s.counts) continue          // sessions that don't count
            // The range is half-open: a start equal to range.start is kept, and one equal to
            // range.end is skipped.
            if (s.startTime.isBefore(range.start) || !s.startTime.isBefore(range.end)) continue
            val stale = s.isStale(now)
            // A stale session uses its stored workedSeconds rather than live time, so 5400 seconds
            // gives 1.5 hours.
            val hours = (if (stale) s.workedSeconds.toDouble() else s.worked(now)) / 3600.0
            val dk = calendar.dayKey(s.startTime)
            val agg = perUserDay.getOrPut(s.userRecordID) { mutableMapOf() }.getOrPut(dk) { DayAgg() }
            agg.hours += hours
            agg.entries += 1
            // The day is marked running only if one of its open sessions is not stale.
            agg.running = agg.running || (s.isOpen && !stale)
            agg.forgotten = agg.forgotten || stale
        }

        // The line's wage is the rate at now, while each day is priced with the wage on its own
        // day key.
        return people.map { pid ->
            PayLine(
                userID = pid,
                days = days(perUserDay[pid] ?: emptyMap(), settings.overtime) { dk -> settings.wage(pid, dk) },
                wage = settings.wage(pid, now),
                rules = settings.overtime
            )
        }
    }

    fun fromSchedule(
        shifts: List<Shift>,
        people: List<String>,
        settings: PayrollSettings,
        calendar: BusinessCalendar,
        range: Interval,
        now: Instant = Instant.now()
    ): List<PayLine> {
        val perUserDay = mutableMapOf<String, MutableMap<String, DayAgg>>()

        for (sh in shifts) {
            if (sh.status != ShiftStatus.PUBLISHED) continue     // only published shifts are paid
            if (sh.startTime.isBefore(range.start) || !sh.startTime.isBefore(range.end)) continue
            val hours = sh.plannedHours
            // The set counts a worker listed twice on one shift only once, and each assigned
            // worker is credited the full plannedHours.
            for (uid in sh.assignments.map { it.userID }.toSet()) {
                val agg = perUserDay.getOrPut(uid) { mutableMapOf() }.getOrPut(sh.dayKey) { DayAgg() }
                agg.hours += hours
                agg.entries += 1
            }
        }

        return people.map { pid ->
            PayLine(
                userID = pid,
                days = days(perUserDay[pid] ?: emptyMap(), settings.overtime) { dk -> settings.wage(pid, dk) },
                wage = settings.wage(pid, now),
                rules = settings.overtime
            )
        }
    }

    /**
     * Locale.US forces a dot as the decimal mark so the number can't split a cell, so 1234.5
     * becomes "1234.50".
     */
    private fun csvN(d: Double) = "%.2f".format(Locale.US, d)
    /**
     * A rate of 1.25 gives "125%", and 1.5 gives "150%".
     */
    private fun csvPct(d: Double) = "${Math.round(d * 100)}%"

    /** Day-level export CSV — a header row, a row per worked day and a total row per worker,
     *  with the overtime percentages baked into the column names. */
    fun csv(
        lines: List<PayLine>,
        names: Map<String, String>,
        calendar: BusinessCalendar,
        isEnglish: Boolean
    ): String {
        // The header rates come from the first line only, and an empty list falls back to the
        // default OvertimeRules.
        val rules = lines.firstOrNull()?.rules ?: OvertimeRules()
        val out = mutableListOf(
            if (isEnglish) "Name,Date,Hours,Regular,Overtime ${csvPct(rules.firstRate)},Overtime ${csvPct(rules.secondRate)},Hourly wage,Pay"
            else "שם,תאריך,שעות,רגילות,נוספות ${csvPct(rules.firstRate)},נוספות ${csvPct(rules.secondRate)},שכר לשעה,לתשלום"
        )
        for (l in lines) {
            // Cells are not quoted, so commas in a name become spaces, and an unknown ID gives an
            // empty name.
            val name = (names[l.userID] ?: "").replace(",", " ")
            for (day in l.days) {
                // When the calendar can't turn the key into a date, the raw day key is printed.
                val date = calendar.date(day.dayKey)?.let { calendar.shortDate(it) } ?: day.dayKey
                out += listOf(
                    name, date, csvN(day.hours), csvN(day.regular), csvN(day.tier1), csvN(day.tier2),
                    day.wage?.let { csvN(it) } ?: "", l.pay(day)?.let { csvN(it) } ?: ""
                ).joinToString(",")
            }
            // When wages differ, the word replaces a rate. Otherwise the first day wage found is
            // shown, or an empty cell if there is none.
            val wageCell = if (l.hasMixedWages)
                (if (isEnglish) "mixed" else "מעורב")
            else l.days.mapNotNull { it.wage }.firstOrNull()?.let { csvN(it) } ?: ""
            out += listOf(
                name, if (isEnglish) "Total" else "סה\u05f4כ", csvN(l.hours), csvN(l.regular),
                csvN(l.tier1), csvN(l.tier2), wageCell, l.pay?.let { csvN(it) } ?: ""
            ).joinToString(",")
        }
        // Rows are joined with a newline, and there is no trailing newline.
        return out.joinToString("\n")
    }
}
