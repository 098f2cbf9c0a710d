/*
 * Bundles the settings, language-chosen flag, profiles with the active profile id, shifts, the
 * optional session, goals and task boxes into one immutable value.
 */
package com.lanreren.goldclock.data

data class Snapshot(
    val settings: Settings,
    val languageWasChosen: Boolean,
    val profiles: List<StoredProfile>,
    val activeProfileId: String?,
    val shifts: List<StoredShift>,
    val session: StoredSession?,
    val goals: List<Goal>,
    val boxes: List<TaskBox>,
)
