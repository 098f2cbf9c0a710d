/*
 * Summarises shift-slot coverage as counts, plus the unfilled shifts and the members lacking a
 * shift.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.business.model.Shift
import kotlin.math.max

data class Coverage(
    val totalSlots: Int = 0,
    val filledSlots: Int = 0,
    val unfilledShifts: List<Shift> = emptyList(),
    val membersWithoutShift: List<BusinessMember> = emptyList(),
) {
    /**
     * Clamped at zero, so 5 filled of 4 slots gives 0.
     */
    val openSlots: Int get() = max(0, totalSlots - filledSlots)
    /**
     * Zero slots gives 0.0 rather than dividing by zero; 3 of 4 gives 0.75.
     */
    val ratio: Double get() = if (totalSlots == 0) 0.0 else filledSlots.toDouble() / totalSlots
}
