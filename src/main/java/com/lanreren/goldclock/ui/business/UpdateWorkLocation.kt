/*
 * Saves the work location from the chosen coordinate and the form's name, radius, mode and alert
 * settings, then reloads the form state once the save succeeds.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.business.model.GeofenceMode

internal suspend fun updateWorkLocation(vm: ManagerViewModel, cc: Pair<Double, Double>, c: Pair<Double, Double>?, locationName: MutableState<String>, radius: MutableState<Double>, mode: MutableState<GeofenceMode>, exitAlerts: MutableState<Boolean>, coordinate: MutableState<Pair<Double, Double>?>) {
    // When c is null, the mode is saved as OFF and exit alerts as false, whatever the form holds.
    if (vm.updateLocation(cc.first, cc.second, locationName.value, radius.value, if (c == null) GeofenceMode.OFF else mode.value, if (c == null) false else exitAlerts.value)) reloadWorkLocation(vm, coordinate, locationName, radius, mode, exitAlerts)
}
