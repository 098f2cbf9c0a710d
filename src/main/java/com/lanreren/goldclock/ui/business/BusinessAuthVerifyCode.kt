/*
 * Sends the code held in the given state to AuthService for e-mail verification.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.supabase.AuthService

internal suspend fun verifyCode(code: MutableState<String>) {
    // Unlike BusinessAuthCodeField, this applies no digit filter or length check first.
    AuthService.verifyEmailCode(readCode(code))
}
