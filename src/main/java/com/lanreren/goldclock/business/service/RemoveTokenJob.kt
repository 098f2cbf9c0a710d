package com.lanreren.goldclock.business.service

/**
 * Removes the subscription token with no user or membership check.
 */
private suspend fun removeTokenJob() {
    SubscriptionService.removeToken()
}
