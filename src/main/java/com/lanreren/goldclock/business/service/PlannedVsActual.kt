/*
 * Matches published shifts to timesheet records and totals the result. pairs visits shifts by
 * start time, marking future ones UPCOMING and giving the others their linked record or else the
 * best-overlapping unplanned one. A local set of used record ids stops one record serving two
 * shifts. summary folds those statuses into hours and counts.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.model.ShiftStatus
import com.lanreren.goldclock.pay.ShiftRecord
import java.time.Instant
import kotlin.math.max

/** Pairs published shifts with timesheet records, by planned shift id or, failing that,
 * by time overlap with an unplanned record. */
object PlannedVsActual {
    enum class Status { MATCHED, MISSED, UPCOMING }

    data class Pair(
        val shift: Shift,
        val record: ShiftRecord?,
        val status: Status,
    ) {
        val id: String get() = shift.id
        val plannedHours: Double get() = shift.plannedHours
        /**
         * Duration over 3600, so 5400 gives 1.5 hours; no record gives 0.0.
         */
        val actualHours: Double get() = record?.let { it.duration / 3600 } ?: 0.0
        val deltaHours: Double get() = actualHours - plannedHours
        val earnings: Double get() = record?.earnings ?: 0.0
        /**
         * Seconds from planned to actual start, positive when late: a clock-in 90 seconds late
         * gives 90.0. endDelta works the same way for the end.
         */
        val startDelta: Double? get() = record?.let { (it.startDate.toEpochMilli() - shift.startTime.toEpochMilli()) / 1000.0 }
        val endDelta: Double? get() = record?.let { (it.endDate.toEpochMilli() - shift.endTime.toEpochMilli()) / 1000.0 }
    }

    data class Summary(
        val plannedHours: Double = 0.0,
        val actualHours: Double = 0.0,
        val matched: Int = 0,
        val missed: Int = 0,
        val upcoming: Int = 0,
    ) { val deltaHours: Double get() = actualHours - plannedHours }

    fun pairs(myShifts: List<Shift>, records: List<ShiftRecord>, now: Instant = Instant.now()): List<Pair> {
        val used = mutableSetOf<String>()
        val out = mutableListOf<Pair>()
        // If several records share a planned shift id, associateBy keeps the last one.
        val byShift = records.filter { it.plannedShiftID != null }.associateBy { it.plannedShiftID!! }
        // Start order lets earlier shifts claim overlapping records first.
        for (s in myShifts.filter { it.status == ShiftStatus.PUBLISHED }.sortedBy { it.startTime }) {
            // A shift not yet started consumes no record, not even its linked one.
            if (s.startTime.isAfter(now)) { out += Pair(s, null, Status.UPCOMING); continue }
            var best = byShift[s.id]
            if (best == null || best.id in used) {
                best = null
                // The floor of 1 second keeps the threshold positive. An 8-hour shift (28800 s)
                // needs 14400 s of overlap.
                val shiftDur = max(1.0, (s.endTime.toEpochMilli() - s.startTime.toEpochMilli()) / 1000.0)
                // Needs at least half the shift's length of overlap; on equal overlap the
                // earlier record in [records] wins.
                var bestOverlap: Double? = null
                for (r in records) {
                    if (r.id in used || r.plannedShiftID != null) continue
                    // Disjoint intervals give a negative overlap, which fails the threshold.
                    val overlap = (minOf(r.endDate.toEpochMilli(), s.endTime.toEpochMilli()) -
                        maxOf(r.startDate.toEpochMilli(), s.startTime.toEpochMilli())) / 1000.0
                    if (overlap < shiftDur * 0.5) continue
                    if (bestOverlap == null || overlap > bestOverlap) { best = r; bestOverlap = overlap }
                }
            }
            // An unmatched shift is MISSED once it has ended and UPCOMING while it is still
            // running.
            if (best != null) { used += best.id; out += Pair(s, best, Status.MATCHED) }
            else out += Pair(s, null, if (s.endTime.isBefore(now)) Status.MISSED else Status.UPCOMING)
        }
        return out
    }

    /**
     * MISSED adds planned hours but no actual hours, so it counts fully against deltaHours.
     * UPCOMING only adds to its count.
     */
    fun summary(pairs: List<Pair>): Summary {
        var planned = 0.0; var actual = 0.0; var matched = 0; var missed = 0; var upcoming = 0
        for (p in pairs) when (p.status) {
            Status.MATCHED -> { planned += p.plannedHours; actual += p.actualHours; matched++ }
            Status.MISSED -> { planned += p.plannedHours; missed++ }
            Status.UPCOMING -> upcoming++
        }
        return Summary(planned, actual, matched, missed, upcoming)
    }
}
