/*
 * Suspending helper that only delegates sign-out to AuthService.signOut.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.supabase.AuthService

private suspend fun accountAndDataDeleteRowSignOut() {
    AuthService.signOut()
}
