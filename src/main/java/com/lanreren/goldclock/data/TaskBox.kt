/*
 * A serializable, titled group of task items with a display color; a new box gets a random UUID id
 * unless one is passed in.
 */
package com.lanreren.goldclock.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TaskBox(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val colorHex: String = "D4AF37",
    val items: List<TaskItem> = emptyList(),
) {
    companion object {
        /**
         * Six colors written as hex digits with no leading '#'; the first one matches colorHex's
         * default.
         */
        val palette = listOf(
            "D4AF37", "7B8FA1", "6B8F71", "9B6B9B", "C17D6B", "8B5E3C",
        )
    }
}
