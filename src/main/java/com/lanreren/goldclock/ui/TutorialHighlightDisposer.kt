/*
 * Serves as a DisposableEffect result: when the effect is disposed, it sets the view model's
 * tutorial highlight back to null.
 */
package com.lanreren.goldclock.ui

import androidx.compose.runtime.DisposableEffectResult
import com.lanreren.goldclock.clock.EarningsViewModel

/** Clears the tutorial highlight when disposed. */
class TutorialHighlightDisposer(private val vm: EarningsViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.setTutorialHighlight(null)
    }
}
