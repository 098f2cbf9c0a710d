/*
 * Internal suspend wrapper that only calls AuthService.signOut.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.supabase.AuthService

internal suspend fun deleteAccountRowSignOut() {
    AuthService.signOut()
}
