/*
 * A serializable task entry whose id and creation time default, on each construction, to a random
 * UUID and the current epoch milliseconds.
 */
package com.lanreren.goldclock.data

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class TaskItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val isDone: Boolean = false,
    val createdAtMs: Long = System.currentTimeMillis(),
    val doneAtMs: Long? = null,
)
