/*
 * Orders chat messages by ascending id, using the id type's natural ordering.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ChatMessage

import kotlin.comparisons.compareValues

private class ChatMessageIdComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(a.id, b.id)
}
