package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.supabase.AuthService

/** Sends a one-time sign-in code to the entered e-mail address. */
internal suspend fun sendEmailCode(email: MutableState<String>) {
    // Reads the field at call time, so later edits are not sent.
    AuthService.sendEmailCode(readEmail(email))
}
