/*
 * Deletes the message behind a report, marks that report's message as gone in the shown list,
 * shows a toast for 2.2 seconds and refreshes the team chat store, turning any failure except
 * cancellation into a mapped business error.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.BusinessDemo
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.ChatReport
import com.lanreren.goldclock.business.service.ChatService
import com.lanreren.goldclock.business.service.ChatStore
import com.lanreren.goldclock.business.supabase.SupabaseService

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal suspend fun deleteChatReport(id: Long, context: ChatContext, reportsState: MutableState<List<ChatReport>>, report: ChatReport, toastState: MutableState<String?>, errorState: MutableState<BusinessError?>) {
    try {
        // In demo mode the server delete is skipped, but the list, toast and refresh still run as
        // if it succeeded.
        if (!BusinessDemo.isOn()) ChatService.delete(id)
        reportsState.value = reportsState.value.map {
            if (it.id == report.id) it.copy(messageExists = false) else it
        }
        val message = s("ההודעה נמחקה", "Message deleted")
        toastState.value = message
        ChatStore.refresh(context.businessID, ChatPeer.Team)
        try {
            delay(2200)
        } finally {
            // Clear the toast only if no newer message replaced it meanwhile
            if (toastState.value == message) toastState.value = null
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine is not reported as an error by the generic
        // handler below.
        throw e
    } catch (e: Exception) {
        errorState.value = SupabaseService.map(e)
    }
}
