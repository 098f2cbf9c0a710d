package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Assignment
import com.lanreren.goldclock.business.model.RoleRequirement

import java.util.Locale

/**
 * Pure validation and formatting rules for the shift editor.
 */
object ShiftEditorRules {

    /** Break lengths offered, in minutes. */
    val breakOptions = listOf(0, 15, 30, 45, 60)

    const val maxMinutes = 24 * 60
    const val maxHeadcount = 10

    /** Shift start→end length in minutes; an end at or before the start wraps past midnight. */
    fun grossMinutes(start: Int, end: Int): Int =
        if (end <= start) maxMinutes - start + end else end - start

    /** Paid length after the unpaid break; clamped at 0 when the break swallows the shift. */
    fun netMinutes(start: Int, end: Int, breakMinutes: Int): Int =
        (grossMinutes(start, end) - breakMinutes.coerceAtLeast(0)).coerceAtLeast(0)

    /** Formats a minute of the day as HH:mm, wrapping values outside a single day. */
    fun timeString(minute: Int): String {
        // The double modulo maps any integer into 0..1439, so -30 → 1410 → "23:30" and 1500 → 60 →
        // "01:00".
        val m = ((minute % maxMinutes) + maxMinutes) % maxMinutes
        return "%02d:%02d".format(Locale.US, m / 60, m % 60)
    }

    /** One role's staffing: how many are assigned against how many are required. */
    data class RoleLine(val role: String, val assigned: Int, val required: Int) {
        val missing: Int get() = required - assigned
    }

    fun roleCoverage(requirements: List<RoleRequirement>, assignments: List<Assignment>): List<RoleLine> =
        requirements.map { r -> RoleLine(r.role, assignments.count { it.role == r.role }, r.count) }

    /** "7:30" hours and minutes of a length in minutes. */
    fun durationText(minutes: Int): String = "%d:%02d".format(Locale.US, minutes / 60, minutes % 60)

    fun rangeString(start: Int, end: Int): String =
        "${timeString(start)}–${timeString(end)}"

    /**
     * Why the shift can't be saved, or null when it can. The first failing check wins.
     */
    fun validationMessage(
        start: Int,
        end: Int,
        breakMinutes: Int,
        requirements: List<RoleRequirement>,
        roles: List<String>,
        en: Boolean,
    ): String? {
        // Equal start and end count as a full 24-hour shift (1440). The first two checks therefore
        // only fire for start or end values outside 0..1440.
        val gross = grossMinutes(start, end)
        return when {
            gross <= 0 -> if (en) "End time must be after start time"
            else "שעת הסיום חייבת להיות אחרי שעת ההתחלה"
            gross > maxMinutes -> if (en) "A shift cannot exceed 24 hours"
            else "משמרת לא יכולה לעלות על 24 שעות"
            // A negative break counts as zero. A break equal to the shift also fails, since it
            // would leave zero paid minutes.
            breakMinutes.coerceAtLeast(0) >= gross -> if (en) "Break is longer than the shift"
            else "ההפסקה ארוכה מהמשמרת"
            roles.isEmpty() -> if (en) "Add roles to the business first"
            else "הוסף תפקידים לעסק תחילה"
            // A requirement counts only if its headcount is positive and its role is still in
            // roles.
            requirements.none { it.count > 0 && it.role in roles } -> if (en) "Add at least one role with headcount"
            else "יש להגדיר לפחות תפקיד אחד עם כמות עובדים"
            else -> null
        }
    }
}
