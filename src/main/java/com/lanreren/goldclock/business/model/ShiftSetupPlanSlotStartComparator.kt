/*
 * Orders PlanSlot values by ascending start, so a sorted list of slots runs from the earliest
 * start.
 */
package com.lanreren.goldclock.business.model

internal class ShiftSetupPlanSlotStartComparator : Comparator<PlanSlot> {
    override fun compare(o1: PlanSlot, o2: PlanSlot): Int {
        return compareValues(o1.start, o2.start)
    }
}
