package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.OpeningHours
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.service.BusinessCache
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.business.supabase.SupabaseService
import com.lanreren.goldclock.ui.Palette
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun Instant.addingDays(days: Int, calendar: BusinessCalendar): Instant = calendar.addingDays(days, this)

/** Which weeks the save fills: this week, next week, weeks up to the filled-through horizon and the plan's early weeks. */
private fun weeksToFill(
    thisWeekStart: Instant,
    nextWeekStart: Instant,
    calendar: BusinessCalendar,
    previous: MutableState<List<ShiftSetupPlan>>,
    plan: MutableState<ShiftSetupPlan>,
    model: ManagerViewModel,
): List<Instant> {
    val weeks = mutableListOf<Instant>()
    val horizonKey = plans(previous).firstOrNull()?.filledThrough
    // With no previous plan, the previous side counts as auto-fill.
    val previousIsAuto = plans(previous).firstOrNull()?.isAutoFill() ?: true

    // Fill the current week only when some plan already has shifts ahead and the week is included.
    val hasReturningStaff = listOf(currentPlan(plan)).plus(plans(previous)).any { 
        BusinessSetupService.hasShiftsAhead(it, model.business, thisWeekStart) 
    }
    
    if (hasReturningStaff && includeWeek(previousIsAuto, horizonKey, calendar, plan, thisWeekStart)) weeks += thisWeekStart

    // The next week is filled when auto-fill or the horizon covers it.
    if (includeWeek(previousIsAuto, horizonKey, calendar, plan, nextWeekStart)) weeks += nextWeekStart

    // Up to eight further weeks, as far as the filled-through horizon reaches.
    if (horizonKey != null) {
        var cursor = nextWeekStart
        // Only the eight weeks after next week are checked, so weeks further out are never filled
        // however far the horizon reaches.
        repeat(8) {
            cursor = calendar.weekStart(1, cursor)
            // Week keys are compared as strings, and the horizon week itself is included.
            if (calendar.weekKey(cursor) <= horizonKey) weeks += cursor
        }
    }

    // Early weeks recorded on the previous plan that are not yet past.
    val currentKey = calendar.weekKey(thisWeekStart)
    (plans(previous).firstOrNull()?.earlyWeeks ?: emptyList()).filter { it >= currentKey }.forEach { wk -> calendar.weekStart(wk)?.let { if (it !in weeks) weeks += it } }

    // Weeks are in the order they were added, not sorted. Early weeks come last and are never
    // duplicated.
    return weeks
}

/**
 * Auto-fill applies only when both the current and the previous plan are auto. Otherwise the week
 * must fall on or before the horizon.
 */
private fun includeWeek(previousIsAuto: Boolean, horizonKey: String?, calendar: BusinessCalendar, plan: MutableState<ShiftSetupPlan>, week: Instant) = 
    (currentPlan(plan).isAutoFill() && previousIsAuto) || (horizonKey != null && calendar.weekKey(week) <= horizonKey)

private fun save(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    model: ManagerViewModel,
    en: Boolean,
    onFinish: (BusinessSetupService.Outcome, Instant) -> Unit,
    thisWeekStart: Instant,
    nextWeekStart: Instant,
    calendar: BusinessCalendar,
    previous: MutableState<List<ShiftSetupPlan>>,
    plan: MutableState<ShiftSetupPlan>,
    error: MutableState<BusinessError?>,
) {
    // Set before launching, so the saving state is visible at once rather than when the coroutine
    // starts.
    isSaving.value = true
    scope.launch {
        val weeks = weeksToFill(thisWeekStart, nextWeekStart, calendar, previous, plan, model)
        try {
            val outcome = BusinessSetupService.apply(
                currentPlan(plan),
                model.business,
                weeks,
                en,
                plans(previous)
            )
            // Falls back to this week when the outcome names no week to show.
            onFinish(outcome, outcome.weekToShow(weeks) ?: thisWeekStart)
        } catch (e: Exception) {
            // A new plan may already be stored; refresh the history from the cached business when it differs.
            BusinessCache.snapshot(model.businessID)?.business?.shiftPlan?.let { 
                // The history is replaced only when the cached plan differs from the newest known
                // plan.
                if (it != plans(previous).firstOrNull()) {
                    previous.value = BusinessSetupService.history(it)
                }
            }
            // This runs after the history refresh, so the error shows against the updated plan
            // list.
            error.value = SupabaseService.map(e)
        } finally {
            // Cleared whether apply succeeds or throws.
            isSaving.value = false
        }
    }
}

private fun applyCommon(
    selectedDays: MutableState<Set<Int>>,
    hours: MutableState<OpeningHours>,
    plan: MutableState<ShiftSetupPlan>
) {
    edit(plan) {
        for (n in it.days.indices) {
            // Selected days keep their own hours. Closed days are left untouched.
            if (it.days[n].isOpen && n !in selectedDays.value) {
                it.days[n] = it.days[n].copy(open = hours.value.open, close = hours.value.close)
            }
        }
        // Called once after all days are updated.
        it.hoursChanged()
    }
}

/** A shared setup-screen header block. */
@Composable
fun header(icon: ImageVector, title: String, subtitle: String) {
    Column(
        modifier = Modifier.padding(bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .size(54.dp)
                .background(Palette.gold.copy(alpha = 0.14f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Decorative icon; the title text carries the meaning for accessibility.
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Palette.gold)
        }
        Text(
            text = title,
            color = Palette.ivory,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif
        )
        Text(
            text = subtitle,
            color = Palette.ivory.copy(alpha = 0.6f),
            fontSize = 14.sp
        )
    }
}
