package com.lanreren.goldclock

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Hide the notice on its own after 4.5 s
internal suspend fun hideDesignSkippedNote(designSkippedNote: MutableState<Boolean>) {
    // If cancelled during the wait, the note stays shown.
    delay(4500)
    designSkippedNote.value = false
}
