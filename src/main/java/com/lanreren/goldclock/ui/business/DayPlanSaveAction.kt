/*
 * Wraps the inputs of a day-plan save in one object and runs it: saveDayPlan builds a
 * DayPlanSaveAction and immediately awaits its run, which hands every value on to save.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.DayShift
import com.lanreren.goldclock.business.model.ShiftSetupPlan

import java.time.Instant

/**
 * Holds the sheet's context and state holders for a single save and is created fresh by each
 * saveDayPlan call.
 */
private class DayPlanSaveAction(
	private val plan: ShiftSetupPlan,
	private val dayKey: String,
	private val calendar: BusinessCalendar,
	private val day: Instant,
	private val model: ManagerViewModel,
	private val enabledFlag: Boolean,
	private val onClose: () -> Unit,
	private val isSaving: MutableState<Boolean>,
	private val mode: MutableState<DayMode>,
	private val shifts: MutableState<List<DayShift>>,
	private val enabled: MutableState<Set<Int>>,
	private val ms: State<ManagerState>,
	private val error: MutableState<BusinessError?>,
) {
    /**
     * Passes the fields to save in its own order, with plan moved from first to last; the
     * MutableState objects go through as the same holders the sheet reads.
     */
    suspend fun run() {
        save(dayKey, calendar, day, model, enabledFlag, onClose, isSaving, mode, shifts, enabled, ms, error, plan)
    }
}

/** Saves the day's plan as the sheet shows it; [en] picks the language of the generated shifts. */
internal suspend fun saveDayPlan(
    plan: ShiftSetupPlan, dayKey: String, cal: BusinessCalendar, day: Instant, vm: ManagerViewModel, en: Boolean,
    onClose: () -> Unit, isSaving: MutableState<Boolean>, mode: MutableState<DayMode>, shifts: MutableState<List<DayShift>>,
    enabled: MutableState<Set<Int>>, ms: State<ManagerState>, error: MutableState<BusinessError?>,
) = DayPlanSaveAction(plan, dayKey, cal, day, vm, en, onClose, isSaving, mode, shifts, enabled, ms, error).run()
