/*
 * Reports one chat message through ChatStore, then blocks its sender if blockState is set. The
 * caller learns the result through the shared Compose states.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.MutableState

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.service.ChatStore
import com.lanreren.goldclock.business.supabase.SupabaseService

/** Send the report, optionally followed by blocking the sender. */
internal suspend fun sendChatReport(
    m: ChatMessage, partnerName: String, context: ChatContext, onDone: (Boolean) -> Unit,
    reasonState: MutableState<Int?>,
    reasons: List<Pair<String, String>>,
    detailsState: MutableState<String>,
    blockState: MutableState<Boolean>,
    sendState: MutableState<Boolean>,
    errorState: MutableState<BusinessError?>,
) {
    // sendState is cleared whether the call succeeds or throws. An exception skips onDone and puts
    // the mapped error in errorState.
    try {
        ChatStore.report(m, reasonText(reasonState, reasons, detailsState))
        // The block runs only after the report succeeds. If the block fails, the report stays
        // sent.
        if (blockState.value) ChatStore.block(m.senderID, partnerName, context.businessID)
        sendState.value = false
        onDone(blockState.value)
    } catch (e: Exception) { sendState.value = false; errorState.value = SupabaseService.map(e) }
}
