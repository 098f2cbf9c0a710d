/*
 * Flushes the offline queue, suspending until the flush call returns.
 */
package com.lanreren.goldclock.clock

import com.lanreren.goldclock.business.supabase.OfflineQueue

internal suspend fun refreshOfflineFlush() { OfflineQueue.flush() }
