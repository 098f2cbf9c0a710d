package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.AuthService

import kotlinx.coroutines.flow.drop

/**
 * Runs until the collecting coroutine is cancelled.
 */
internal suspend fun watchUserId() {
    // Skip the current value so only later user changes are handled.
    AuthService.userID.drop(1).collect(UserIdCollector)
}
