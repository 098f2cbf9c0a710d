/*
 * Names three verification reasons, keeping joining at first run apart from plain joining.
 */
package com.lanreren.goldclock.ui.business

/** Verification purpose. */
enum class AuthPurpose {
    WORKPLACE,
    JOINING,
    JOINING_AT_FIRST_RUN,
}
