/*
 * Saves edits to an existing session through model.editSession and closes the sheet only when that
 * call reports success.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.business.model.WorkSession
import java.time.Instant

internal suspend fun submitWorkSessionEdit(
    model: ManagerViewModel,
    session: WorkSession,
    start: Instant,
    end: Instant?,
    onClose: () -> Unit,
    countedDelegate: MutableState<Boolean>,
) {
    // The view model takes the inverse of the "counted" toggle.
    val counted = countedDelegate.value
    // The !! operator throws if end is null, so the caller must supply an end time.
    if (model.editSession(session, start, end!!, !counted)) onClose()
}
