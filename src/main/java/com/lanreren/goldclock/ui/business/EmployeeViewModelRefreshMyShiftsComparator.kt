/*
 * Orders shifts by start time, earliest first.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift

private class EmployeeViewModelRefreshMyShiftsComparator<T> : Comparator<Shift> {
    override fun compare(
        o1: Shift,
        o2: Shift
    ): Int {
        // Equal start times give zero, leaving their order to the sort.
        return compareValues(o1.startTime, o2.startTime)
    }
}
