/*
 * Suspends while AuthService.deleteAccount runs; its result is discarded.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.supabase.AuthService

internal suspend fun deleteAccountRowConfirm() {
    AuthService.deleteAccount()
}
