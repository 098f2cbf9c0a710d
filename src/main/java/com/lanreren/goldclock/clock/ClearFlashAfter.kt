/*
 * Clears the flash label after a delay given in seconds.
 */
package com.lanreren.goldclock.clock

import kotlinx.coroutines.delay

private suspend fun EarningsViewModel.clearFlashAfter(seconds: Double, text: String) {
    delay((seconds * 1000).toLong())
    // A newer flash label set during the delay is kept, not cleared.
    if (_state.value.flashLabel == text) {
        _state.value = _state.value.copy(flashLabel = null)
    }
}
