/*
 * Runs manager actions on one business. Each action is wrapped in run with a status text in
 * English or Hebrew, chosen by isEnglish, and returns the Boolean that run yields. Edits go
 * through BusinessService, and the Business it returns is handed to replaceBusiness, so later
 * calls start from the updated copy.
 */
package com.lanreren.goldclock.ui.business

import androidx.lifecycle.ViewModel
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator

class ManagerViewModel : ViewModel() {

    // ---------- Location / roles / lifecycle ----------

    suspend fun updateLocation(
        latitude: Double,
        longitude: Double,
        name: String,
        radius: Double,
        mode: GeofenceMode,
        exitAlerts: Boolean,
    ): Boolean = run(if (isEnglish) "Location saved" else "המיקום נשמר") {
        // All six geofence settings go in one service call, so a single replaceBusiness covers
        // them.
        replaceBusiness(BusinessService.updateLocation(business, latitude, longitude, name, radius, mode, exitAlerts))
    }

    /**
     * Passes null instead of a status text, unlike every other action here.
     */
    suspend fun addRole(role: String): Boolean = run(null) {
        replaceBusiness(BusinessService.addRole(role, business))
    }

    suspend fun renameRole(old: String, new: String): Boolean =
        run(if (isEnglish) "Role renamed" else "התפקיד שונה") {
            replaceBusiness(BusinessService.renameRole(old, new, business))
        }

    suspend fun deleteRole(role: String): Boolean =
        run(if (isEnglish) "Role removed" else "התפקיד הוסר") {
            replaceBusiness(BusinessService.deleteRole(role, business))
        }

    suspend fun reactivate(): Boolean =
        run(if (isEnglish) "Business reopened" else "העסק נפתח מחדש") {
            replaceBusiness(BusinessService.reactivateBusiness(business))
        }

    suspend fun deactivate(): Boolean =
        run(if (isEnglish) "Business closed" else "העסק נסגר") {
            // Reactivate and deactivate each start from the current business, so the outcome
            // depends on which one ran last.
            replaceBusiness(BusinessService.deactivateBusiness(business))
        }

    suspend fun deleteBusiness(): Boolean =
        run(if (isEnglish) "Business deleted" else "העסק נמחק") {
            BusinessService.deleteBusiness(business)
            // Local cleanup follows the service delete in a fixed order: sync forgets the ID, the
            // role store is told, then memberships reload. Unlike the other actions,
            // replaceBusiness is not called here.
            sync.forgetBusiness(businessID)
            AppRoleStore.shared.businessWasDeleted(businessID)
            sync.reloadMemberships()
        }

}
