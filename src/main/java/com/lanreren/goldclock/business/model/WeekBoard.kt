package com.lanreren.goldclock.business.model

import java.time.Instant
import kotlin.math.abs

/**
 * The week-board model: one column per day key (plus a night column for days with Saturday-night
 * shifts) and one row per distinct shift title, ordered by the row's earliest start minute.
 *
 * Saturday-night shifts are matched by their `customLabel` and placed in the nearest row of the
 * same daypart, inside the day's night column.
 */
class WeekBoard(
    shifts: List<Shift>,
    /** Day keys of the week, in display order. */
    val dayKeys: List<String>,
    calendar: BusinessCalendar,
    isEnglish: Boolean,
    /** Whether draft shifts are included. */
    includeDrafts: Boolean = false,
) {
    /** A row; [id] is its title, [daypart] is the daypart it sorts under. */
    data class Row(val title: String, val daypart: ShiftDaypart) {
        /**
         * The title itself is the row identity, so two rows with one title can't coexist.
         */
        val id: String get() = title
    }

    /** A day column; [id] is the unique column key, [dayKey] is the day it belongs to. */
    data class Column(
        val key: String,
        val dayKey: String,
        val isSaturdayNight: Boolean,
        val isHolidayNight: Boolean = false,
    ) {
        val id: String get() = key
    }

    /** Rows that actually have something in them. */
    val rows: List<Row>
    /** One column per day key, followed by its night column when that day has Saturday-night shifts. */
    val columns: List<Column>

    /** Cells by [key]; each list is chronological (earliest start first). */
    private val cells: Map<String, List<Shift>>

    init {
        var essentials = shifts.filter { (includeDrafts || it.status != ShiftStatus.DRAFT) && it.dayKey in dayKeys }
        val saturdayNights = essentials.filter { isSaturdayNight(it) }

        // Minute of day of the start; night shifts starting before noon count as after midnight.
        fun startMinute(s: Shift, part: ShiftDaypart): Int {
            val m = calendar.minuteOfDay(s.startTime)
            // A night shift starting at 01:30 (90) counts as 1530, so it sorts after a 23:00
            // (1380) night shift.
            return if (part == ShiftDaypart.NIGHT && m < 12 * 60) m + 24 * 60 else m
        }

        // Cells keyed by row title and column key.
        val usedRows = linkedMapOf<String, MutableList<Shift>>()
        val dayparts = linkedMapOf<String, Pair<ShiftDaypart, Int>>() // title -> daypart, earliest start minute

        for (shift in essentials) {
            // Saturday-night shifts are skipped here so that only day shifts decide row titles and
            // earliest starts; they are placed afterwards.
            if (isSaturdayNight(shift)) continue
            val title = shift.title(calendar, isEnglish)
            val id = key(title, shift.dayKey)
            usedRows.getOrPut(id) { mutableListOf() }.add(shift)
            val part = shift.daypart(calendar)
            val startM = startMinute(shift, part)
            // A single title can name shifts in different dayparts, so keep the lesser daypart and
            // the earliest start.
            dayparts[title] = dayparts[title]?.let { (p, m) -> minOf(p, part) to minOf(m, startM) } ?: (part to startM)
        }

        // Saturday-night shifts join the row of the same daypart whose start is nearest, in the night column.
        val usedColumns = linkedSetOf<String>()
        val holidayColumns = linkedSetOf<String>()
        for (shift in saturdayNights) {
            if (isHolidayNight(shift)) holidayColumns.add(shift.dayKey)
            val part = shift.daypart(calendar)
            val startM = startMinute(shift, part)
            val inPart = dayparts.filterValues { it.first == part }
            // The nearest row wins by absolute distance in start minutes; on a tie the title that
            // sorts first wins, so placement does not depend on map order.
            val title = inPart.minWithOrNull(compareBy({ abs(it.value.second - startM) }, { it.key }))?.key
                ?: part.title(isEnglish)
            // When no row of this daypart exists, the daypart's own title becomes a new row,
            // taking this shift's daypart and start minute for sorting.
            if (dayparts[title] == null) dayparts[title] = part to startM            // no base row -> carries this daypart; else keeps its own
            val id = key(title, nightKey(shift.dayKey))
            usedRows.getOrPut(id) { mutableListOf() }.add(shift)
            usedColumns.add(shift.dayKey)
        }

        // Each day's own column always comes first, followed by its night column only when a
        // Saturday-night shift fell on that day.
        columns = dayKeys.flatMap { key ->
            listOf(Column(key, key, false)) + if (key in usedColumns) {
                listOf(Column(nightKey(key), key, true, key in holidayColumns))
            } else emptyList()
        }
        // Each cell list is sorted by start time with shift id as the tie-break, so equal starts
        // keep a fixed order between builds.
        cells = usedRows.mapValues { (_, list) ->
            list.sortedWith(compareBy<Shift> { it.startTime }.thenBy { it.id })
        }

        // Rows by earliest start minute, then daypart, then title.
        rows = dayparts.entries
            .sortedWith(compareBy({ it.value.second }, { it.value.first.raw }, { it.key }))
            .map { Row(it.key, it.value.first) }
    }

    fun shifts(row: Row, dayKey: String): List<Shift> = cells[key(row.title, dayKey)] ?: emptyList()

    /** All shifts in a day's columns, in chronological order. */
    fun shifts(dayKey: String): List<Shift> {
        // A night column key is stripped back to its day key, so the day and its night column are
        // both counted.
        val dayType = dayKey(dayKey)
        return columns.filter { it.dayKey == dayType }
            .flatMap { column -> rows.flatMap { row -> shifts(row, column.key) } }
            .sortedWith(compareBy<Shift> { it.startTime }.thenBy { it.id })
    }

    /** True when the board has no rows. */
    fun isEmpty(): Boolean = rows.isEmpty()

    /**
     * `me`'s view of one cell (see [BoardCellState]). [canSignUp] gates the open action;
     * [canWorkDoubles] raises the per-day cap of live shifts from one to two.
     */
    fun state(
        row: Row,
        dayKey: String,
        me: String,
        myRoles: List<String>,
        canSignUp: Boolean,
        canWorkDoubles: Boolean,
        now: Instant = Instant.now(),
    ): BoardCellState = state(
        shifts(row, dayKey),
        me,
        myRoles,
        canSignUp,
        myShiftCount(dayKey(dayKey), me) < (if (canWorkDoubles) 2 else 1),
        now,
    )

    /** Number of live shifts assigned to [me] in a day's columns. */
    fun myShiftCount(dayKey: String, me: String): Int = shifts(dayKey).count { !it.isCancelled && it.isAssigned(me) }

    companion object {
        /** The chronological order of a cell's shifts — earliest start, id as the stable tie-break. */
        private val shiftOrder = compareBy<Shift> { it.startTime }.thenBy { it.id }

        /** Saturday night (or a holiday night), by the shift's custom label. */
        fun isSaturdayNight(s: Shift): Boolean {
            val label = s.customLabel
            // An empty label never matches, even if a cleaned title came out empty.
            return label.isNotEmpty() && (
                label == Shift.cleanLabel(SaturdayNight.title(false)) ||
                    label == Shift.cleanLabel(SaturdayNight.title(true)) ||
                    isHolidayNight(s)
                )
        }

        /** The night after a holiday, by the shift's custom label. */
        fun isHolidayNight(s: Shift): Boolean {
            // Holiday nights count as Saturday nights, so they also go into the night column, with
            // the column flagged as a holiday night.
            return s.customLabel == Shift.cleanLabel("מוצאי חג") ||
                s.customLabel == Shift.cleanLabel("After the holiday")
        }

        fun nightKey(dayKey: String): String = "$dayKey#night"
        fun dayKey(ofColumn: String): String = ofColumn.removeSuffix("#night")

        /** The stable cell key for a row title in a column. */
        private fun key(title: String, column: String) = "$title\u001F$column"

        /**
         * The role to request for a [shift]: the caller's [preferred] open role if eligible, else the
         * shift's first open role for [myRoles].
         */
        fun defaultRole(shift: Shift, myRoles: List<String>, preferred: String? = null): String? {
            val open = shift.openRoles(myRoles)
            // A preferred role the shift has no open slot for is ignored rather than returned.
            return preferred?.takeIf { it in open } ?: open.firstOrNull()
        }

        /**
         * `me`'s view of one cell.
         * A shift assigned to me makes it Mine; otherwise only future published shifts can be taken.
         * If some of those aren't full, the cell is Open with my open slots, OtherRoles when none fit
         * my roles, or Closed when [canSignUp] or [canTakeMore] is false.
         */
        fun state(
            shifts: List<Shift>,
            me: String,
            myRoles: List<String>,
            canSignUp: Boolean,
            canTakeMore: Boolean = true,
            now: Instant = Instant.now(),
        ): BoardCellState {
            if (shifts.isEmpty()) return BoardCellState.None
            val live = shifts.filterNot { it.isCancelled }
            if (live.isEmpty()) return BoardCellState.Cancelled
            // An assigned live shift decides the cell before any availability check; the flag is
            // true once its start is not after now.
            live.firstOrNull { it.isAssigned(me) }?.let { return BoardCellState.Mine(!it.startTime.isAfter(now)) }
            // Only future published shifts can be taken.
            val open = live.filter { it.startTime.isAfter(now) && it.status == ShiftStatus.PUBLISHED }
            if (open.isEmpty()) return BoardCellState.Closed
            if (open.any { !it.isFull }) {
                // Open-but-not-full cells fall back to Closed when the caller can't sign up or
                // already holds the day's cap.
                if (!canSignUp || !canTakeMore) return BoardCellState.Closed
                val slots = open.sumOf { s -> s.openRoles(myRoles).sumOf { s.openSlots(it) } }
                return if (slots > 0) BoardCellState.Open(slots) else BoardCellState.OtherRoles
            }
            return BoardCellState.Full
        }

        /**
         * Pairs each claimable shift of a day with the first later claimable shift that doesn't
         * overlap it.
         */
        fun doublePairs(
            dayShifts: List<Shift>,
            claimable: (Shift) -> Boolean,
        ): List<Pair<Shift, Shift>> {
            val shifts = dayShifts.filter(claimable).sortedWith(shiftOrder)
            // With fewer than two claimable shifts no pair can form.
            if (shifts.size < 2) return emptyList()
            val pairs = mutableListOf<Pair<Shift, Shift>>()
            for (left in 0 until shifts.lastIndex) {
                val first = shifts[left]
                // Only shifts later in the sorted order are searched, so each pair runs from the
                // earlier to the later shift and no shift pairs with itself.
                val nextDisjoint = shifts.subList(left + 1, shifts.size).firstOrNull { !ConflictChecker.overlaps(first, it) }
                    ?: continue
                // The same pair can't come from two different left shifts, since each left index
                // is visited once; this check only guards against repeating an exact pair.
                val duplicate = pairs.any { it.first.id == first.id && it.second.id == nextDisjoint.id }
                if (!duplicate) pairs.add(first to nextDisjoint)
            }
            return pairs
        }
    }
}
