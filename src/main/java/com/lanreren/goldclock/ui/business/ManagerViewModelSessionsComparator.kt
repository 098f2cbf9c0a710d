package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.WorkSession

// Orders sessions newest first by start time.
class ManagerViewModelSessionsComparator : Comparator<WorkSession> {
        /**
         * Arguments are swapped so later start times sort first; equal times compare as zero.
         */
        override fun compare(
            first: WorkSession,
            second: WorkSession
        ): Int = compareValues(second.startTime, first.startTime)
    }
