/*
 * Asks AuthService to delete the account and calls onWipe only when deleteAccount returns true.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.supabase.AuthService

private suspend fun accountAndDataDeleteRowWipe(onWipe: () -> Unit) {
    val ok = AuthService.deleteAccount()
    if (ok) {
        onWipe()
    }
}
