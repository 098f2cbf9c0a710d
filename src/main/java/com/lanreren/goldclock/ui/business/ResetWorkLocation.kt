/*
 * Clears the saved work location by writing zero coordinates, an empty name, the default radius,
 * geofencing off and exit alerts off.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GeofenceMode

internal suspend fun resetWorkLocation(vm: ManagerViewModel, coordinate: MutableState<Pair<Double, Double>?>, locationName: MutableState<String>, radius: MutableState<Double>, mode: MutableState<GeofenceMode>, exitAlerts: MutableState<Boolean>) {
    // The screen state is reloaded only when the update reports success.
    if (vm.updateLocation(0.0, 0.0, "", Business.defaultGeofenceRadius, GeofenceMode.OFF, false)) reloadWorkLocation(vm, coordinate, locationName, radius, mode, exitAlerts)
}
