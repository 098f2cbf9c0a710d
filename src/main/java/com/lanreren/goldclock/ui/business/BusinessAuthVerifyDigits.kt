package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.supabase.AuthService

/** Verifies an already cleaned-up code. */
internal suspend fun verifyDigits(digits: String) {
    // The code field passes at most eight digits, only once all eight are entered.
    AuthService.verifyEmailCode(digits)
}
