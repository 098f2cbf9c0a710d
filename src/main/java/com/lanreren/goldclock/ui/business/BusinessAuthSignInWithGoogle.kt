package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.supabase.AuthService

/** Starts the Google sign-in flow. */
internal suspend fun signInWithGoogle() {
    // Suspends until AuthService finishes, so call it from a coroutine.
    AuthService.signInWithGoogle()
}
