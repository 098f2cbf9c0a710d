/*
 * Orders shifts by ascending startTime, so the earliest shift comes first.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.Shift

class ShiftStartTimeComparator : Comparator<Shift> { override fun compare(a: Shift, b: Shift): Int = compareValues(a.startTime, b.startTime) }
