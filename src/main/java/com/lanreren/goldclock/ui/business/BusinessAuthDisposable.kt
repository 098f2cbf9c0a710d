package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.DisposableEffectResult

import com.lanreren.goldclock.business.service.AppRoleStore

/** Clears the expected role side when the sign-in screen leaves composition. */
class BusinessAuthDisposable: DisposableEffectResult {
    override fun dispose() {
        // Runs each time the screen leaves composition, so reopening starts without a stale
        // expected side.
        AppRoleStore.shared.forgetExpectedSide()
    }
}
