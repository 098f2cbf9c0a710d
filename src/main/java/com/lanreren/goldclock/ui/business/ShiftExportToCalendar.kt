package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift

/** Exports this single shift to the calendar. */
private class ShiftExportToCalendar(
    private val vm: EmployeeViewModel,
    private val shift: Shift,
) {
    suspend operator fun invoke() {
        // Wraps the single shift in a list for the list-based export call.
        vm.exportToCalendar(listOf(shift))
    }
}
