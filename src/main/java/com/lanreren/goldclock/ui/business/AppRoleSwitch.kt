/*
 * Sets the app role in the shared AppRoleStore: toClock picks EMPLOYEE and toBusiness picks OWNER.
 */
package com.lanreren.goldclock.ui.business

import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.service.AppRoleStore

/** Role switching. */
object AppRoleSwitch {
    fun toClock() { AppRoleStore.shared.setRole(AppRole.EMPLOYEE) }
    fun toBusiness() { AppRoleStore.shared.setRole(AppRole.OWNER) }
}
