/*
 * Tells the business sync coordinator the user name changed, then suspends until done.
 */
package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.service.BusinessSyncCoordinator

internal suspend fun persistUserName() { BusinessSyncCoordinator.userNameDidChange() }
