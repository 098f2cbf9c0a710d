/*
 * Sorts inbox rows newest lastAt first; a row without lastAt counts as Instant.MIN, so it sorts
 * last.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.ChatInboxRow

import java.time.Instant

import kotlin.comparisons.compareValues

private class ChatInboxLastAtComparator : Comparator<ChatInboxRow> {
    override fun compare(a: ChatInboxRow, b: ChatInboxRow) =
        compareValues(b.lastAt ?: Instant.MIN, a.lastAt ?: Instant.MIN)
}
