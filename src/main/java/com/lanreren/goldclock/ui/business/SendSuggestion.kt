package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.supabase.SuggestionService

// Sends the suggestion text and marks it as sent only when the service reports success.
internal suspend fun sendSuggestion(clean: String, sent: MutableState<Boolean>) {
    // If the send fails, sent keeps its previous value; it is never reset to false here.
    if (SuggestionService.send(clean, SuggestionService.Context.current)) {
        sent.value = true
    }
}
