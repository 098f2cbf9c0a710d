/*
 * Private suspend wrapper around AuthService.deleteAccount that ignores its result.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.supabase.AuthService

private suspend fun deleteAccountRowDelete() {
    AuthService.deleteAccount()
}
