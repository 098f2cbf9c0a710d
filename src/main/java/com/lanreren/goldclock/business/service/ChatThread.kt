/*
 * Holds one chat thread's state as an immutable value: its messages, a separate LocalChatMessage
 * list, and nullable Long markers.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.business.model.LocalChatMessage
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so ChatThread() builds an empty thread and decoding accepts input
 * that omits any field.
 */
@Serializable
data class ChatThread(
    val messages: List<ChatMessage> = emptyList(),

    val outbox: List<LocalChatMessage> = emptyList(),
    val mayHaveOlder: Boolean = false,
    val loadedAt: Long? = null,

    val readUpTo: Long? = null,
    val newestLoaded: Long? = null,
    val sentHere: List<Long>? = null
)
