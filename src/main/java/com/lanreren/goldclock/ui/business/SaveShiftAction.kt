package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.business.model.RoleRequirement
import com.lanreren.goldclock.business.model.Shift
import java.time.Instant

// Creates a new shift or updates the given one, and closes the sheet when the save succeeded.
internal suspend fun saveShift(
    shift: Shift?,
    vm: ManagerViewModel,
    interval: Pair<Instant, Instant>,
    cleanLabel: String,
    requirements: List<RoleRequirement>,
    onClose: () -> Unit,
    breakMinutes: MutableState<Int>,
    note: MutableState<String>,
) {
    // A null shift means nothing exists yet, so a new one is created.
    val saved = if (shift == null) {
        vm.createShift(interval.first, interval.second, breakMinutes.value, note.value.trim(), cleanLabel, requirements)
    } else {
        vm.updateShift(shift, interval.first, interval.second, breakMinutes.value, note.value.trim(), cleanLabel, requirements)
    }
    // On a failed save the sheet stays open and keeps the entered values; the note is trimmed
    // before it is sent.
    if (saved) onClose()
}
