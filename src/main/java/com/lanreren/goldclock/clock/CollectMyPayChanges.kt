package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.BusinessEvents

/** Re-applies manager wages every time "my pay" changes. */
internal suspend fun EarningsViewModel.collectMyPayChanges() {
    // Never completes on its own; cancel the collecting coroutine to stop reapplying.
    BusinessEvents.myPayDidChange.collect {
        applyManagerWages()
    }
}
