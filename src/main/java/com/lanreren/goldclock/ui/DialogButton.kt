package com.lanreren.goldclock.ui

/**
 * Descriptor for one button in a confirmation dialog.
 * `destructive` and `cancel` both default to false.
 */
class DialogButton(
    val label: String,
    val destructive: Boolean = false,
    val cancel: Boolean = false,
    val onClick: () -> Unit,
)
