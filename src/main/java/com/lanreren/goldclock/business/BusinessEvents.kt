/*
 * Holds app-wide shared flows that broadcast change notifications without replay, so only active
 * collectors see each event.
 */
package com.lanreren.goldclock.business

import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * App-wide business notifications.
 */
object BusinessEvents {
    val userDidChange = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val myPayDidChange = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    val accountDidBecomeAvailable = MutableSharedFlow<Unit>(extraBufferCapacity = 16)
    /**
     * Buffers more events than the other flows.
     */
    val dataDidChange = MutableSharedFlow<String>(extraBufferCapacity = 64)
}
