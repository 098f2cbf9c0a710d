/*
 * Applies a language switch: it stores the language through AuthService, forces a subscription
 * sync, and then calls refreshAll with light set to false.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.supabase.AuthService

private suspend fun languageChangeJob() {
    // When there is no current user, nothing is sent.
    val userID = BusinessSyncCoordinator.me ?: return

    // Any setting other than English maps to "he".
    val lang = if (BusinessSyncCoordinator.isEnglish) "en" else "he"
    AuthService.setLanguage(lang)

    SubscriptionService.syncIfNeeded(
        memberships = BusinessSyncCoordinator.memberships.value,
        me = userID,
        isEnglish = BusinessSyncCoordinator.isEnglish,
        force = true,
    )

    BusinessSyncCoordinator.refreshAll(light = false)
}
