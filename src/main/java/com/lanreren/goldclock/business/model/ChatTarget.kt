package com.lanreren.goldclock.business.model

/** Chat destination: the inbox, the reports, or a conversation with one peer. */
sealed class ChatTarget {
    object Inbox : ChatTarget()
    object Reports : ChatTarget()
    /**
     * Data class, so two conversations with equal peers compare equal.
     */
    data class Conversation(val peer: ChatPeer) : ChatTarget()
}
