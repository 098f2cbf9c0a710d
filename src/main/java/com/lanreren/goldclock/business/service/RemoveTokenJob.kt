/*
 * Internal wrapper that hands token removal to SubscriptionService.
 */
package com.lanreren.goldclock.business.service

internal suspend fun removeTokenJob() {
    SubscriptionService.removeToken()
}
