/*
 * Orders PlanReinforcement values by ascending index when passed to a sort or sorted collection.
 */
package com.lanreren.goldclock.business.model

internal class ShiftSetupPlanReinforcementIndexComparator : Comparator<PlanReinforcement> {
    override fun compare(o1: PlanReinforcement, o2: PlanReinforcement): Int {
        return compareValues(o1.index, o2.index)
    }
}
