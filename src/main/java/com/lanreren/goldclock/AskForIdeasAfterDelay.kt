package com.lanreren.goldclock

import androidx.compose.runtime.MutableState
import com.lanreren.goldclock.business.supabase.SuggestionService
import kotlinx.coroutines.delay

// Count the launch; if a prompt is due, wait a moment so the first screen settles
// before asking.
internal suspend fun askForIdeasAfterDelay(quiet: Boolean, askForIdeas: MutableState<Boolean>) {
    SuggestionService.noteLaunch()
    // The launch is counted even when not quiet.
    if (!quiet || !SuggestionService.shouldAsk) return
    delay(3500)
    // Checked again because the answer may change during the 3.5 s wait.
    if (SuggestionService.shouldAsk) askForIdeas.value = true
}
