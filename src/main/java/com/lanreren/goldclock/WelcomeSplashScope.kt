/*
 * Shows the welcome splash inside an animated-visibility scope, taking the name, language and
 * gender from the current clock-state settings each time it recomposes.
 */
package com.lanreren.goldclock

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.WelcomeSplashView

// Welcome splash content, fed from the user's settings
@Composable
internal fun AnimatedVisibilityScope.WelcomeSplashScope(state: State<ClockState>) {
    WelcomeSplashView(
        state.value.settings.userName,
        state.value.settings.language,
        state.value.settings.gender
    )
}
