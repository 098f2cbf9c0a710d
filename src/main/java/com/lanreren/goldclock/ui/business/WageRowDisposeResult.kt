/*
 * When the effect leaves composition, dispose hands the row's userId, vm, text and loaded states
 * to save, so the edited wage is saved on leaving.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WageRowDisposeResult(
    private val userId: String,
    private val vm: ManagerViewModel,
    private val text: MutableState<String>,
    private val loaded: MutableState<Boolean>,
    // Saves the edited wage of the row
    private val save: (String, ManagerViewModel, MutableState<String>, MutableState<Boolean>) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        save(userId, vm, text, loaded)
    }
}
