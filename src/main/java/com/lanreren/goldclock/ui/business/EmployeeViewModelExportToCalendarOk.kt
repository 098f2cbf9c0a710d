package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.CalendarExportService
import kotlin.jvm.internal.Ref

/** Exports the given shifts to the calendar and stores the outcome in [result]. */
    fun EmployeeViewModel.exportToCalendarOk(
        result: Ref.ObjectRef<CalendarExportService.Result>,
        shifts: List<Shift>,
    ) {
        // Runs synchronously and overwrites any earlier result; the language flag comes from
        // isEnglish() at call time.
        result.element = CalendarExportService.export(shifts, business, isEnglish())
    }
