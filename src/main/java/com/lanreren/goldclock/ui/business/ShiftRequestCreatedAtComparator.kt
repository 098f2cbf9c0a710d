/*
 * Orders shift requests newest first by comparing createdAt with the arguments swapped.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.ShiftRequest

class ShiftRequestCreatedAtComparator : Comparator<ShiftRequest> { override fun compare(a: ShiftRequest, b: ShiftRequest): Int = compareValues(b.createdAt, a.createdAt) }
