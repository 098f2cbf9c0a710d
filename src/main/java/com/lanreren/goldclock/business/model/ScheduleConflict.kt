package com.lanreren.goldclock.business.model

/**
 * A reason a candidate shift doesn't fit the roster. Each case renders its own
 * English or Hebrew message; hour amounts are formatted with [DurationFormat].
 */
sealed class ScheduleConflict {
    /** Overlapping hours with an existing shift. */
    data class Overlap(val otherShiftID: String, val otherLabel: String) : ScheduleConflict()

    /** The shift would push this week over the weekly-hours limit. */
    data class ExceedsWeeklyHours(val total: Double, val limit: Double) : ScheduleConflict()

    /** Minimum rest before/after this shift is below the safe minimum. */
    data class RestTooShort(
        val hours: Double,
        val minimum: Double,
        val otherShiftID: String,
    ) : ScheduleConflict()

    /** Shift falls on a marked-unavailable date. */
    data class Unavailable(val detail: String) : ScheduleConflict()

    /**
     * Already scheduled on this calendar day. Always blocking; [doublesAllowed]
     * picks the message: with doubles allowed there are already two shifts that
     * day, otherwise one shift without approval for doubles.
     */
    data class SameDay(
        val otherShiftID: String,
        val otherLabel: String,
        val doublesAllowed: Boolean,
    ) : ScheduleConflict()

    /**
     * Overlap, going over the weekly limit and a same-day clash block the shift; callers can use
     * this flag to tell hard stops from warnings.
     */
    val isBlocking: Boolean
        get() = when (this) {
            is Overlap, is ExceedsWeeklyHours, is SameDay -> true
            // A short rest or an unavailable day warns but doesn't hard-block.
            is RestTooShort, is Unavailable -> false
        }

    /**
     * The when covers every sealed case, so adding a new conflict won't compile until it has a
     * message here and a flag in isBlocking.
     */
    fun message(isEnglish: Boolean): String = when (this) {
        is Overlap ->
            if (isEnglish) "Overlaps another shift ($otherLabel)"
            else "חופף למשמרת אחרת ($otherLabel)"
        is ExceedsWeeklyHours -> {
            // Both amounts go through the same formatter, so total and limit read in the same
            // units and language.
            val t = DurationFormat.hours(total, isEnglish)
            val l = DurationFormat.hours(limit, isEnglish)
            if (isEnglish) "Weekly hours would be $t, above the $l limit"
            else "סך השעות השבועי יגיע ל-$t, מעל המגבלה של $l"
        }
        is RestTooShort -> {
            // The message doesn't say whether the short gap is before or after, so it covers both.
            val h = DurationFormat.hours(hours, isEnglish)
            val m = DurationFormat.hours(minimum, isEnglish)
            if (isEnglish) "Only $h rest before/after another shift (minimum $m)"
            else "רק $h מנוחה לפני/אחרי משמרת אחרת (מינימום $m)"
        }
        is Unavailable -> if (isEnglish) "Marked unavailable: $detail" else "סומן כלא זמין: $detail"
        is SameDay -> {
            // With doubles allowed this conflict means the day already has two shifts; without
            // approval a single shift is enough to clash.
            if (doublesAllowed) {
                if (isEnglish) "Already on two shifts that day ($otherLabel)"
                else "כבר שתי משמרות ביום הזה ($otherLabel)"
            } else {
                if (isEnglish) "Already on a shift that day ($otherLabel), not approved for doubles"
                else "כבר משובץ/ת ביום הזה ($otherLabel), ללא אישור לכפולות"
            }
        }
    }

}
