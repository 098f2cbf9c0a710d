/*
 * Names the SharedPreferences keys for role and business ID, both global and per user.
 */
package com.lanreren.goldclock.business.model

import android.content.SharedPreferences

/** SharedPreferences keys for the app role. */
object AppRoleDefaults {
    const val roleKey = "gc.appRole"
    const val businessKey = "gc.appRole.businessID"
    fun roleKey(userID: String) = "gc.appRole.$userID"
    fun businessKey(userID: String) = "gc.appRole.businessID.$userID"

    /**
     * Each half is null when its key is absent; the role is also null when the stored string
     * matches no role.
     */
    fun load(prefs: SharedPreferences): Pair<AppRole?, String?> =
        AppRole.of(prefs.getString(roleKey, null)) to prefs.getString(businessKey, null)
}
