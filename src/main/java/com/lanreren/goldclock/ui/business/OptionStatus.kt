package com.lanreren.goldclock.ui.business

/** Whether a shift can be claimed, and if not, why. */
enum class OptionStatus {
    /**
     * Only AVAILABLE means claimable; every other value names the blocking reason.
     */
    AVAILABLE, FULL, NOT_MY_ROLE, STARTED, ENDED, CANCELLED, VIEW_ONLY, ONE_A_DAY, ALREADY_DOUBLE,
}
